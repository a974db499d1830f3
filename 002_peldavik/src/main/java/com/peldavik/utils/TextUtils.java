/*
 * Classifies single characters. isChineseLetter tests the character, as a one-character string,
 * against a regex decoded when the class loads. isCJKLetter instead accepts the Han, Hangul,
 * Hiragana or Katakana Unicode scripts.
 */
package com.peldavik.utils;

public class TextUtils {
    public static boolean isChineseLetter(char c) {
        return String.valueOf(c).matches(chineseLetterRegex);
    }

    public static boolean isCJKLetter(char c) {
        // A char is one UTF-16 unit, so only characters in the Basic Multilingual Plane can match
        // a script here.
        Character.UnicodeScript us = Character.UnicodeScript.of(c);
        if (us == Character.UnicodeScript.HAN || us == Character.UnicodeScript.HANGUL
                || us == Character.UnicodeScript.HIRAGANA || us == Character.UnicodeScript.KATAKANA) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decoded once when the class loads; every isChineseLetter call reuses it.
     */
    private static final String chineseLetterRegex = xorDecodeToString(toXorChars(""));

    /**
     * Character i is XORed with the key at position i mod 7, so index 7 reuses 80.
     */
    private static String xorDecodeToString(char[] array) {
        for (int i = 0; i < array.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 133;
                    break;
                case 2:
                    key = 242;
                    break;
                case 3:
                    key = 135;
                    break;
                case 4:
                    key = 175;
                    break;
                case 5:
                    key = 164;
                    break;
                default:
                    key = 140;
                    break;
            }
            array[i] ^= key;
        }
        return new String(array).intern();
    }

    private static char[] toXorChars(String string) {
        char[] array = string.toCharArray();
        // A one-character input gets an extra XOR with 0x8c before the keyed pass.
        if (array.length < 2) {
            array[0] ^= 0x8c;
        }
        return array;
    }
}
