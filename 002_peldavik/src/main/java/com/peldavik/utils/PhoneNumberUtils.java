package com.peldavik.utils;

import com.peldavik.cloud.location.CloudNumber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides utility methods for cleaning up phone numbers and checking
 * whether they are in a valid format.
 */
public class PhoneNumberUtils {
    private static final HashMap<String, String> countryPatterns;

    public static boolean enabled;

    /**
     * Removes every match of a stored pattern from the given phone number
     *
     * @param number Phone number to format
     * @return The formatted number.
     */
    public static String formatNumber(String number) {
        return number.replaceAll(decodedStrings[0], "");
    }

    /**
     * Checks if the given phone number matches any mobile patterns
     *
     * @param number
     * @return boolean
     */
    public static boolean isValidMobileNumber(String number) {
        Pattern pattern = Pattern.compile(decodedStrings[1]);
        Matcher matcher = pattern.matcher(number);
        boolean why = enabled;
        if (matcher.find()) {
            for (Iterator<Map.Entry<String, String>> it =
                countryPatterns.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> entry = it.next();
                if (number.matches(entry.getValue().replace("", ""))) {
                    return true;
                }
            }
            return false;
        } else {
            String countryPattern = countryPatterns.get(Locale.getDefault().getCountry());
            if (!android.text.TextUtils.isEmpty(countryPattern)) {
                return number.matches(countryPattern);
            }
        }
        if (CloudNumber.counter != 0) enabled = !why;
        return true;
    }

    private static String xorDecodeToString(char[] array) {
        for (int i = 0; i < array.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 145;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 6;
                    break;
                case 4:
                    key = 107;
                    break;
                case 5:
                    key = 21;
                    break;
                default:
                    key = 75;
                    break;
            }
            array[i] ^= key;
        }
        return new String(array).intern();
    }

    private static char[] toXorChars(String string) {
        char[] array = string.toCharArray();
        if (array.length < 2) {
            array[0] ^= 0x4b;
        }
        return array;
    }

    private static final String[] decodedStrings;
    static {
        // Decodes the string table: the first chunk has a fixed length,
        // every later one is preceded by a char giving its length.
        String[] strings = new String[2];
        int count = 0;
        String literals = "";
        int len = literals.length();
        char chunkLength = 7;
        int pos = -1;
        while (true) {
            pos++;
            strings[count++] = xorDecodeToString(toXorChars(literals.substring(pos, pos + chunkLength)));
            if ((pos += chunkLength) >= len) {
                break;
            }
            chunkLength = literals.charAt(pos);
        }
        decodedStrings = strings;
        countryPatterns = new CountryPatternMap();
    }
}
