/*
 * Pulls a verification code and a sender name out of a text message, returning them in a
 * CaptchaInfo. getCaptchaInfo tries two routes: if the message has a hint phrase and fails the
 * looksLikeCaptcha check, the first 4 to 8 character match lying just after a hint is taken;
 * otherwise, if any keyword appears, all 4 to 8 character matches are collected, filtered by
 * keyword closeness and the best scored one is kept. The sender name is sought with three patterns
 * in turn and passed to ProviderUtils.analyseSpecialProvider. Every pattern and word list comes
 * from stringTable, which the static initializer fills when the class loads.
 */
package com.peldavik.mms.captcha;

import com.peldavik.cloud.location.CloudNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptchaUtils {

    /**
     * Holds the 48 decoded entries built in the static block; methods pick regex patterns from it
     * by fixed index, and the word lists below are views over chosen entries.
     */
    private static final String[] stringTable;

    /**
     * Words whose presence sends a message down the keyword route and anchors the closeness test
     * in isCaptchaCandidate.
     */
    private static List<String> captchaKeywords;

    /**
     * Any of these inside a candidate's window makes isCaptchaCandidate accept it outright.
     */
    private static List<String> providerKeywords;
    /**
     * Matched against the lower-cased message, so entries must be lower case to ever hit.
     */
    private static List<String> captchaHints;

    /**
     * A message containing any of these gets an empty code from extractCaptcha.
     */
    private static List<String> blockedPhrases;

    /**
     * Exact matches listed here are never collected as candidates.
     */
    private static List<String> ignoredWords;

    /**
     * When flag is not zero the method returns null on every route: the hint route only bumps
     * CloudNumber.branchCounter and falls through, and the keyword route returns null.
     */
    public static CaptchaInfo getCaptchaInfo(String message, String number) {

        CaptchaInfo captchaInfo = new CaptchaInfo();
        int flag = ProviderUtils.branchFlag;

        // messages with a captcha hint that don't look like a false positive
        if (!(looksLikeCaptcha(message)) && hasCaptchaHint(message)) {
            // The hint route returns the CaptchaInfo even when findCaptchaCode yields an empty
            // string.
            captchaInfo.setCaptcha(findCaptchaCode(message));

            if (flag == 0) {
                captchaInfo.setProvider(findProviderName(message, number));
                return captchaInfo;
            }
            CloudNumber.branchCounter++;
        }

        if (hasCaptchaKeyword(message)) {
            captchaInfo.setCaptcha(extractCaptcha(message, number));
            if (flag == 0) {
                captchaInfo.setProvider(findProviderName(message, number));
                return captchaInfo;
            } else {
                // Taken only when flag is not zero; a keyword match with flag zero returns above.
                return null;
            }
        }

        return null;
    }

    // checks if a message contains a captcha keyword

    private static boolean hasCaptchaKeyword(String message) {

        for (String keyword : captchaKeywords) {
            if (message.contains(keyword)) {
                return true;
            }

        }
        return false;
    }

    // checks if the lower-cased message contains a captcha hint
    private static boolean hasCaptchaHint(String message) {


        for (String hint : captchaHints) {
            // The message is lower-cased again for each hint; the result is the same each time.
            if (message.toLowerCase(Locale.ENGLISH).contains(hint)) {
                return true;
            }
        }

        return false;

    }

    // check if a message can be misinterpreted as a captcha message
    private static boolean looksLikeCaptcha(String message) {
        // A hit on the table[38] pattern makes getCaptchaInfo skip the hint route.
        Pattern pattern = Pattern.compile(stringTable[38]);
        Matcher matcher = pattern.matcher(message);
        return matcher.find() || message.contains("") || message.contains("") || message.contains("");
    }

    private static String extractCaptcha(String message, String number) {

        // messages containing a blocked phrase have no captcha
        for (String phrase : blockedPhrases) {
            if (message.contains(phrase)) {
                return "";
            }
        }

        String currentCaptcha = "";
        Pattern pattern = Pattern.compile(stringTable[23]);
        Matcher matcher = pattern.matcher(message);

        int bestScore = -1;
        int currentScore = -1;

        ArrayList<String> allCaptchas = new ArrayList<>();

        // Collects every match of the table[23] pattern that is 4 to 8 characters long and not on
        // the ignored list, keeping message order and duplicates.
        while (matcher.find()) {
            if (matcher.group().length() > 3 && matcher.group().length() <= 8
                    && !matcher.group().contains("")
                    && !message.contains("" + matcher.group())
                    && !ignoredWords.contains(matcher.group())) {
                allCaptchas.add(matcher.group());
            }
        }

        // Score picks the winner: a later candidate replaces the current one only if it scores
        // strictly higher, so ties keep the earlier one. With candidates scoring 1 then 2, the
        // second wins; with 2 then 2, the first stays.
        for (String candidate : allCaptchas) {
            if (isCaptchaCandidate(candidate, message, allCaptchas.size())) {

                // if its our first go, just set as captcha
                if (bestScore == -1) {
                    currentCaptcha = candidate;
                }

                currentScore = scoreCandidate(candidate, number);

                if (currentScore > bestScore) {
                    currentCaptcha = candidate;
                }

                bestScore = Math.max(bestScore, currentScore);
            }
        }

        return currentCaptcha;
    }

    private static String findCaptchaCode(String message) {
        Pattern pattern = Pattern.compile(stringTable[6]);
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            // Returns the first match in message order that passes, not the best one.
            if (matcher.group().length() > 3 && matcher.group().length() <= 8
                    && !matcher.group().contains("")
                    && isNearCaptchaHint(matcher.group(), message)) {
                return matcher.group();
            }

        }
        return "";
    }


    // scores a captcha candidate based on certain criteria.

    private static int scoreCandidate(String captcha, String number) {

        // A candidate equal to the sender number ranks below every other candidate.
        if (captcha.equals(number)) {
            return -1;
        }

        // Later tables are only tried if earlier ones fail, so a string matching both table[18]
        // and table[5] scores 2.
        if (captcha.matches(stringTable[18])) {
            return 2;
        } else if (captcha.matches(stringTable[5])) {
            return 0;
        }
        return 1;
    }

    private static boolean isNearCaptchaHint(String captcha, String message) {

        int subStart = 0;
        int messageLength = message.length();
        int captchaPos = 0;
        String substring;
        // The window starts 12 characters before the first occurrence of the captcha, or at 0: a
        // captcha at index 20 gives a window from index 8.
        if (message.indexOf(captcha) > 12) {
            subStart = message.indexOf(captcha) - 12;
        }
        substring = message.substring(subStart, messageLength).toLowerCase(Locale.ENGLISH);

        for (String hint : captchaHints) {

            // if substring contains one of the hints, look around the captcha
            if (substring.contains(hint)) {
                // The window is narrowed in place, so each following hint is searched only from
                // the previous hint onward.
                substring = substring.substring(substring.indexOf(hint), substring.length());
                // The position is counted from the start of the hint, so it includes the hint's
                // own length: a 4 letter hint, a space, then the code gives 5, which passes the
                // limit of 6.
                if ((captchaPos = substring.indexOf(captcha)) != -1 && captchaPos <= 6) {
                    return true;
                }
            }

        }
        return false;
    }

    // returns information whether the captcha candidate matches  certain criteria,
    // such as looking like an captcha with a keyword

    private static boolean isCaptchaCandidate(String candidate, String message, int size) {
        boolean matched = false;
        int flag = ProviderUtils.branchFlag;

        int subStart = 0;
        int messageLength = message.length();
        int captchaPos;
        String substring;
        String around;

        int parentIndex;

        // Same 12 character look-back window as isNearCaptchaHint, measured from the first
        // occurrence of the candidate.
        if (message.indexOf(candidate) > 12) {
            subStart = message.indexOf(candidate) - 12;
        }


        substring = message.substring(subStart, messageLength);

        for (String keyword : captchaKeywords) {

            // check if the candidate has the keyword next to it
            if (substring.contains(keyword)) {
                parentIndex = substring.indexOf(keyword);
                around = substring.substring(parentIndex, substring.length());

                // first check for [keyword]...[captcha]
                // if captcha not found, then check for [captcha]...[keyword]
                if (around.indexOf(candidate) == -1) {
                    parentIndex = substring.indexOf(candidate);
                    around = substring.substring(parentIndex, substring.length());
                    captchaPos = around.indexOf(keyword) - candidate.length();
                    if (flag != 0) {
                        // This slice starts at the candidate, so this index is 0 and the limit
                        // check always passes for that keyword.
                        captchaPos = around.indexOf(candidate);
                    }
                } else {
                    captchaPos = around.indexOf(candidate);
                }

                // a single candidate needs no keyword close to it
                if ((captchaPos != -1 && captchaPos <= 6) || size == 1) {
                    matched = true;
                    break;
                }
            }

        }

        // a provider keyword near the candidate also counts
        for (String keyword : providerKeywords) {
            if (substring.contains(keyword)) {
                return true;
            }

        }

        return matched;
    }

    // attempts to find the provider of the message

    private static String findProviderName(String message, String number) {
        Pattern pattern = Pattern.compile(stringTable[28]);
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            // Each pattern's first group must exist and be under 10 characters; the first
            // qualifying match of the earliest pattern wins.
            if (matcher.group(1) != null && matcher.group(1).length() < 10) {
                return ProviderUtils.analyseSpecialProvider(matcher.group(1), number);
            }

        }
        pattern = Pattern.compile(stringTable[34]);
        matcher = pattern.matcher(message);
        while (matcher.find()) {
            if (matcher.group(1) != null && matcher.group(1).length() < 10) {
                return ProviderUtils.analyseSpecialProvider(matcher.group(1), number);
            }

        }

        pattern = Pattern.compile(stringTable[8]);
        matcher = pattern.matcher(message);
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                if (matcher.group(1).length() < 10) {
                    return ProviderUtils.analyseSpecialProvider(matcher.group(1), number);
                }

            }

        }

        // Null when no pattern yields a short enough group; getCaptchaInfo stores it as the
        // provider unchanged.
        return null;
    }

    static {
        String[] table = new String[48];
        int count = 0;

        // packed encrypted strings: each chunk is followed by the length of the next one
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 3;
        int pos = -1;
        while (true) {
            pos++;
            // pos is pre-incremented, so after the length char is read the next chunk starts one
            // past it.
            table[count++] = fromCharacterArray(toKeyedChars(packed.substring(pos, pos + chunkLength)));
            pos += chunkLength;
            if (pos >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }

        packed = "";
        packedLength = packed.length();
        chunkLength = 4;
        pos = -1;
        while (true) {
            pos++;
            table[count++] = fromCharacterArray(toKeyedChars(packed.substring(pos, pos + chunkLength)));
            pos += chunkLength;
            if (pos >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }

        // count runs on across both packed strings, so the second fills the table after the first.
        stringTable = table;
        // The lists are fixed-size views; the order of entries sets which keyword
        // isCaptchaCandidate tests first.
        CaptchaUtils.captchaKeywords = Arrays.asList(new String[]{
                table[29],
                table[44],
                table[7],
                table[10],
                table[20],
                table[31],
                table[19],
                table[37],
                table[27],
                table[46],
                table[11],
                table[4],
                table[1],
                table[24],
                table[0],
                table[36],
                table[15],
                table[2],
                table[14],
                table[17],
                table[30],
                table[26],
                table[32],
                table[25],
                table[42],
                table[13],
                table[3],
                table[21],
                table[40],
                table[33],
                table[41],
                table[45],
                table[47],
                table[16],
        });

        CaptchaUtils.providerKeywords = Arrays.asList(new String[]{
                table[39],
                table[22],
        });

        CaptchaUtils.captchaHints = Arrays.asList(new String[]{
                table[9],
                table[43]
        });

        CaptchaUtils.blockedPhrases = Arrays.asList(new String[]{
                table[12],
        });

        CaptchaUtils.ignoredWords = Arrays.asList(new String[]{
                table[35],
        });
    }

    private static char[] toKeyedChars(String string) {
        char[] chars = string.toCharArray();
        // A one-character string gets an extra XOR with 41 before the per-position keys are
        // applied.
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 41);
        }
        return chars;
    }

    private static String fromCharacterArray(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            // Key is chosen by position modulo 7, so the seven keys repeat every seven characters,
            // with 41 at positions 6, 13 and so on.
            switch (i % 7) {
                case 0: {
                    key = 171;
                    break;
                }
                case 1: {
                    key = 104;
                    break;
                }
                case 2: {
                    key = 49;
                    break;
                }
                case 3: {
                    key = 189;
                    break;
                }
                case 4: {
                    key = 27;
                    break;
                }
                case 5: {
                    key = 145;
                    break;
                }
                default: {
                    key = 41;
                }
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
