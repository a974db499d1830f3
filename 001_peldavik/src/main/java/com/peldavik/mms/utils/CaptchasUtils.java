/*
 * Spots verification-code text messages using fixed keyword lists, and pulls the code and a sender
 * name out of them. The isCaptcha checks only test whether any keyword occurs anywhere. The
 * tryToGet methods scan for short alphanumeric or numeric runs and keep those with a keyword
 * inside a fixed character window around them. Chinese candidates are ranked by getCharClass,
 * which prefers all digits, then mixed, then all letters. getCaptchaProvider reads a short
 * bracketed name from the message, and resolveProvider replaces it for three fixed sender numbers.
 */
package com.peldavik.mms.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptchasUtils {

    private static String[] captchaKeywords = {
        "验证码", "校验码", "激活码", "确认码", "检验码",// 5
        "验证代码", "激活代码", "校验代码", "动态代码", "重置代码", "检验代码",// 6
        "确认代码", "短信口令", "动态密码", "交易码", "驗證碼", "激活碼", "動態碼", "校驗碼", "檢驗碼",// 9
        "驗證代碼", "激活代碼", "校驗代碼", "確認代碼", "動態代碼", "檢驗代碼"
    };

    private static String[] enCaptchaKeywords = {
        "CODE", "code"
    };

    private static String[] connectorWords = {
        "是", "用作"
    };

    /**
     * hasCnCaptchaContext rejects a candidate that has one of these directly before it inside its
     * window.
     */
    private static String[] tailMarkers = {
        "尾号为", "卡号后四位："
    };

    /**
     * hasCnCaptchaContext rejects a candidate that has one of these directly after it inside its
     * window.
     */
    private static String[] currencyUnits = {
            "元"
    };

    /**
     * Case-sensitive substring test that stops at the first keyword found; a null message throws
     * because contains is called on it.
     */
    public static boolean isCaptchasMessage(String sms) {

        boolean containKeyword = false;

        for (String stringCaptchaCN : captchaKeywords) {
            if (sms.contains(stringCaptchaCN)) {
                containKeyword = true;
                break;
            }
        }
        return containKeyword;
    }

    /**
     * Plain substring test, so "code" inside a longer word such as "encode" also counts.
     */
    public static boolean isCaptchasEnMessage(String sms) {
        boolean containKeyword = false;
        for (String stringCaptchaEN : enCaptchaKeywords) {
            if (sms.contains(stringCaptchaEN)) {
                containKeyword = true;
                break;
            }
        }
        return containKeyword;
    }

    public static boolean isChineseContains(String sms) {

        // The range U+4E00 to U+9FA5 covers the CJK unified ideographs. Full-width brackets or the
        // ideographic full stop alone also make this return true.
        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");// chinese char
        Matcher matcher = pattern.matcher(sms);
        if (matcher.find() || sms.contains("【") || sms.contains("】") || sms.contains("。"))
            return true;
        return false;
    }

    /**
     * Candidates are runs of letters, digits and dots that have keyword or connector context
     * nearby. Each candidate's class is compared with the best one so far. For "5678", then "abcd",
     * then "12ab" (classes 2, 0, 1), the final pick is "5678".
     */
    public static String tryToGetCnCaptchas(String message) {

        Pattern pattern = Pattern.compile("[a-zA-Z0-9\\.]+");
        Matcher matcher = pattern.matcher(message);
        String captcha = "";
        int bestCharClass = -1;
        while (matcher.find()) {
            // Dots are in the character class so that a decimal like 1234.56 forms one run and is
            // dropped whole, instead of splitting into a valid-looking 1234.
            if (matcher.group().length() > 3 && matcher.group().length() < 8
                    && !matcher.group().contains(".")
                    && (hasCnCaptchaContext(matcher.group(), message)
                    || hasConnectorContext(matcher.group(), message))) {
                // Ties keep the earlier candidate because the comparison below is strict, e.g.
                // "1234" then "5678" returns "1234".
                if (bestCharClass == -1)
                    captcha = matcher.group();

                int charClass = getCharClass(matcher.group());
                if (charClass > bestCharClass)
                    captcha = matcher.group();
                bestCharClass = Math.max(bestCharClass, charClass);
            }
        }
        return captcha;
    }

    public static String tryToGetEnCaptchas(String message) {

        // Only digit runs are candidates here. The first one that passes the length, dot and
        // keyword checks is returned, with "" if none do.
        Pattern pattern = Pattern.compile("[0-9\\.]+");
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            if (matcher.group().length() > 3 && matcher.group().length() < 8
                    && !matcher.group().contains(".")
                    && hasEnCaptchaKeyword(matcher.group(), message)) {
                return matcher.group();
            }
        }
        return "";
    }

    /**
     * Candidates that reach here are 4 to 7 characters long, so the empty-string match of the
     * digits pattern never decides the rank.
     */
    private static int getCharClass(String word) {

        if (word.matches("^[0-9]*$")) {
            return 2;
        } else if (word.matches("^[a-zA-Z]*$")) {
            return 0;
        } else {
            return 1;
        }
    }

    private static boolean hasEnCaptchaKeyword(String word, String message) {

        int start = 0;
        int end = message.length();
        // The window spans 12 characters either side of the first occurrence of word, clamped to
        // the message. For example, a 4-character word at index 20 in a 60-character message gives
        // 8 to 36, and at index 5 gives start 0.
        if (message.indexOf(word) > 12)
            start = message.indexOf(word) - 12;
        if ((message.indexOf(word) + word.length() + 12) < message.length())
            end = (message.indexOf(word) + word.length() + 12);

        boolean containKeyword = false;
        for (String stringCaptchaEN : enCaptchaKeywords) {
            if (message.substring(start, end).contains(stringCaptchaEN)) {
                containKeyword = true;
                break;
            }
        }

        return containKeyword;
    }

    /**
     * The tail and currency checks look only at word and the shared window, so they give the same
     * answer for every keyword. The result is therefore true exactly when some keyword lies in the
     * window and neither check fails.
     */
    private static boolean hasCnCaptchaContext(String word, String message) {

        int start = 0;
        int end = message.length();
        if (message.indexOf(word) > 12)
            start = message.indexOf(word) - 12;
        if ((message.indexOf(word) + word.length() + 12) < message.length())
            end = (message.indexOf(word) + word.length() + 12);

        boolean containKeyword = false;
        for (String captchaKeyword : captchaKeywords) {
            if (message.substring(start, end).contains(captchaKeyword)) {
                containKeyword = true;
                for (String tailMarker : tailMarkers) {
                    if (message.substring(start, end).contains(tailMarker + word)) {
                        containKeyword = false;
                        break;
                    }
                }
                if (containKeyword) {
                    for (String stringCurrency : currencyUnits) {
                        if (message.substring(start, end).contains(word + stringCurrency)) {
                            containKeyword = false;
                            break;
                        }
                    }
                }

                if (containKeyword)
                    break;
            }
        }

        return containKeyword;
    }

    private static boolean hasConnectorContext(String word, String message) {

        int start = 0;
        int end = message.length();
        if (message.indexOf(word) > 12)
            start = message.indexOf(word) - 12;
        // This window reaches 12 characters before word but only 6 after it.
        if ((message.indexOf(word) + word.length() + 6) < message.length())
            end = (message.indexOf(word) + word.length() + 6);

        boolean containKeyword = false;
        for (String connectorWord : connectorWords) {
            if (message.substring(start, end).contains(connectorWord)) {
                for (String captchaKeyword : captchaKeywords) {
                    // The keyword is looked for in the message's last six characters, not in the
                    // window around word.
                    if (message.substring((message.length() - 6), message.length()).contains(
                            captchaKeyword)) {
                        containKeyword = true;
                        break;
                    }
                }

                if (containKeyword)
                    break;
            }
        }
        return containKeyword;
    }

    public static String getCaptchaProvider(String message, String sender) {
        // Full-width brackets are tried first, then square brackets, then round ones. Within each
        // style, the first pair whose content is under 10 characters wins, and the lazy match
        // stops at the nearest closing bracket.
        Pattern pattern = Pattern.compile("\\\u3010(.*?)\\\u3011");
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            if (matcher.group(1) != null && matcher.group(1).length() < 10) {
                return resolveProvider(matcher.group(1), message, sender);
            }
        }

        pattern = Pattern.compile("\\[(.*?)\\]");
        matcher = pattern.matcher(message);
        while (matcher.find()) {
            if (matcher.group(1) != null && matcher.group(1).length() < 10) {
                return resolveProvider(matcher.group(1), message, sender);
            }
        }

        pattern = Pattern.compile("\\((.*?)\\)");
        matcher = pattern.matcher(message);
        while (matcher.find()) {
            if (matcher.group(1) != null && matcher.group(1).length() < 10) {
                return resolveProvider(matcher.group(1), message, sender);
            }
        }

        // When no bracketed name is found, the sender override in resolveProvider is not applied
        // either.
        return null;
    }

    /**
     * Any other sender keeps the bracketed name. Sender must be non-null because equals is called
     * on it.
     */
    private static String resolveProvider(String provider, String message, String sender) {

        if (sender.equals("10010"))
            provider = "中国联通";
        if (sender.equals("10086"))
            provider = "中国移动";
        if (sender.equals("10000"))
            provider = "中国电信";
        return provider;
    }
}
