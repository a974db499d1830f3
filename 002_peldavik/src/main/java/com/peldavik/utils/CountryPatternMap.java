/*
 * Builds a HashMap from a fixed set of six pairs, each key and value taken from a twelve-entry
 * XOR-decoded string table. The static block fills that table before any instance exists.
 * PhoneNumberUtils holds one instance, scans every value as a pattern, and looks up a value by the
 * default locale's country code.
 */
package com.peldavik.utils;

import java.util.HashMap;

/**
 * Maps country codes to mobile phone number patterns.
 */
class CountryPatternMap extends HashMap<String, String> {
    /**
     * HashMap is Serializable; a fixed id keeps the serialized form matching across builds.
     */
    private static final long serialVersionUID = -4127581135183820616L;

    CountryPatternMap() {
        // Keys and values use scattered indices of the table; a repeated key would replace the
        // earlier value.
        put(decodedStrings[1], decodedStrings[0]);
        put(decodedStrings[10], decodedStrings[2]);
        put(decodedStrings[7], decodedStrings[3]);
        put(decodedStrings[9], decodedStrings[4]);
        put(decodedStrings[6], decodedStrings[5]);
        put(decodedStrings[8], decodedStrings[11]);
    }

    /**
     * Character i is XORed with the key at position i mod 7, so index 7 reuses 34.
     */
    private static String xorDecodeToString(char[] array) {
        for (int i = 0; i < array.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 234;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 205;
                    break;
                case 4:
                    key = 179;
                    break;
                case 5:
                    key = 178;
                    break;
                default:
                    key = 3;
                    break;
            }
            array[i] ^= key;
        }
        return new String(array).intern();
    }

    private static char[] toXorChars(String string) {
        char[] array = string.toCharArray();
        // A one-character chunk gets an extra XOR with 3 before the keyed pass.
        if (array.length < 2) {
            array[0] ^= 3;
        }
        return array;
    }

    private static final String[] decodedStrings;
    static {
        // Decodes the string table: each literal holds chunks, the first of a
        // fixed length and every later one preceded by a char giving its length.
        String[] strings = new String[12];
        // Both passes write into one twelve-slot array through a shared count, so together they
        // must produce exactly twelve chunks.
        int count = 0;
        String literals = "";
        int len = literals.length();
        char chunkLength = 16;
        int pos = -1;
        while (true) {
            pos++;
            strings[count++] = xorDecodeToString(toXorChars(literals.substring(pos, pos + chunkLength)));
            if ((pos += chunkLength) >= len) {
                break;
            }
            chunkLength = literals.charAt(pos);
        }
        literals = "";
        len = literals.length();
        // The second literal starts with a two-character chunk; each later length is read from the
        // character after the previous chunk.
        chunkLength = 2;
        pos = -1;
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
