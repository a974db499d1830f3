package com.peldavik.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Provides additional utility methods for determining if various phone data is
 * either supported by the current platform or is in a valid format.
 */
public class CommonUtils {

    public static boolean hasTelephony(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(decodedStrings[0]);
    }

    /**
     * Checks that a string is longer than 10 characters and parses as a
     * non-zero number.
     *
     * @param str
     * @return true: valid; false: invalid
     */
    public static boolean isValid(String str) {
        if (android.text.TextUtils.isEmpty(str)) {
            return false;
        }

        try {
            return str.length() > 10 && Long.valueOf(str) != 0;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Hashes a string.
     *
     * @param s Original String
     * @return Upper-case hex digest, or null on failure.
     */
    public static String digest(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance(decodedStrings[1]);
            byte[] messageDigest = digest.digest(s.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String hex = number.toString(16).toUpperCase(Locale.ENGLISH);
            return hex;
        } catch (Exception e) {
            return null;
        }
    }

    private static String xorDecodeToString(char[] array) {
        for (int i = 0; i < array.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 204;
                    break;
                case 1:
                    key = 180;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 95;
                    break;
                case 4:
                    key = 186;
                    break;
                case 5:
                    key = 147;
                    break;
                default:
                    key = 67;
                    break;
            }
            array[i] ^= key;
        }
        return new String(array).intern();
    }

    private static char[] toXorChars(String string) {
        char[] array = string.toCharArray();
        if (array.length < 2) {
            array[0] ^= 0x43;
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
        char chunkLength = 26;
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
    }
}
