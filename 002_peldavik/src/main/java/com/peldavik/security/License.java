/*
 * Produces and reads license files. genLicense joins a version, the device id from
 * Build.getUniqueID, the package name, a date-time and a price with spaces, encrypts them through
 * RSAUtils' private-key path and overwrites the file. loadLicenseFromContent decrypts with a
 * caller's public key and splits the text into a LicenseInfo. The writers first pass the first
 * decoded table entry to SecurityUtils.authorized, and the shared SecurityUtils.enabled flag
 * steers which parsing branch runs.
 */
package com.peldavik.security;

import android.content.Context;

import com.peldavik.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public class License {
    public static final int PELDAVIK_LICENSE_VERSION = 2;
    public static final String PELDAVIK_LICENSE_AUTH_APP_NAME;
    private static final String[] decodedStrings;

    // Decodes the obfuscated string table; each entry is prefixed by its length.
    static {
        // The table is cut into chunks: the first is 13 chars long and the char after each chunk
        // gives the next length, so chunk one spans 0 to 13, the char at 13 is a length, and chunk
        // two starts at 14. Entry 0 feeds the authorization checks, and entry 1 becomes
        // PELDAVIK_LICENSE_AUTH_APP_NAME.
        String[] strings = new String[2];
        int i = 0;
        String encoded = "";
        int length = "".length();
        int toIndex = 13;
        int fromIndex = -1;
        while (true) {
            fromIndex++;
            strings[i++] = decodeString(toXorChars(encoded.substring(fromIndex, fromIndex + toIndex)));
            if ((fromIndex += toIndex) >= length) {
                break;
            }
            toIndex = encoded.charAt(fromIndex);
        }
        decodedStrings = strings;
        PELDAVIK_LICENSE_AUTH_APP_NAME = decodedStrings[1];
    }

    /**
     * An unauthorized call returns without writing or throwing. Fields must be free of spaces,
     * since the reader splits on single spaces and a space inside one would shift every later
     * field; the leading 2 is read back as the version.
     */
    public static void genLicense(Context context, String path, String packageName, String dateTime, String price) throws Exception {
        try {
            if (!SecurityUtils.authorized(context, decodedStrings[0])) {
                return;
            }
        } catch (Exception e) {
            throw e;
        }
        BufferedWriter bw = new BufferedWriter(new FileWriter(path, false));
        StringBuffer sb = new StringBuffer();
        sb.append(2).append(" ");
        sb.append(Build.getUniqueID(context)).append(" ").append(packageName).append(" ").append(dateTime).append(" ").append(price);
        bw.write(RSAUtils.rsaEncryptByPrivateKey(sb.toString()));
        bw.close();
    }

    public static void genLicense(Context context, String content, String path) throws Exception {
        try {
            if (!SecurityUtils.authorized(context, decodedStrings[0])) {
                return;
            }
        } catch (Exception e) {
            throw e;
        }
        BufferedWriter bw = new BufferedWriter(new FileWriter(path, false));
        StringBuffer sb = new StringBuffer();
        sb.append(content);
        bw.write(sb.toString());
        bw.close();
    }

    /**
     * Lines are joined with no separator, so line breaks are dropped; an empty file gives an empty
     * string.
     */
    public static String loadLicense(String path) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(path));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = br.readLine();
            try {
                if (line == null) {
                    br.close();
                    return sb.toString();
                } else {
                    sb.append(line);
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    public static LicenseInfo loadLicense(String path, String publicKey) throws Exception {
        String license = loadLicense(path);
        return loadLicenseFromContent(license, publicKey);
    }

    public static LicenseInfo loadLicenseFromContent(String content, String publicKey) throws Exception {
        // Read before decrypting, because rsaDecryptByPublicKey may flip SecurityUtils.enabled;
        // parsing follows the value seen on entry.
        boolean enabledLocal=SecurityUtils.enabled;
        String[] parts = RSAUtils.rsaDecryptByPublicKey(content, publicKey).split(" ");
        LicenseInfo info = new LicenseInfo();
        try {
            // Version 0 licenses start with the unique id instead of a version number.
            if (parts[0].length() > 1) {
                // Only the length decides. A first field "2" is one character and takes the
                // versioned path, while a multi-character field lands here, including a version
                // such as "10". With the flag set, control falls through and reparses.
                info.setVersion(0);
                info.setUniqueID(parts[0]);
                info.setPackageName(parts[1]);
                info.setDateTime(parts[2]);
                info.setPrice(Float.valueOf(parts[3]));
                if (!enabledLocal) {
                    return info;
                }
            }
            // The versioned layout is version, id, package, date-time and price at indices 0 to 4.
            // Too few fields, or a non-numeric version or price, throw, and the exception is
            // rethrown unchanged.
            try {
                info.setVersion(Integer.valueOf(parts[0]));
                String[] arr = parts[1].split("");
                if (arr.length > 1) {
                	info.setUniqueID(arr[0]);
                	if (!enabledLocal) {
                		info.setPackageName(parts[2]);
                        info.setDateTime(parts[3]);
                        info.setPrice(Float.valueOf(parts[4]));
                        return info;
                    }
                }
                info.setUniqueID(parts[1]);
                info.setPackageName(parts[2]);
                info.setDateTime(parts[3]);
                info.setPrice(Float.valueOf(parts[4]));
                return info;
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e2) {
            throw e2;
        }
    }

    public static String getOpenWeatherMapAPIKey(Context context, String authName) {
        if (!SecurityUtils.authorized(context, authName)) {
            return null;
        }
        return SecurityUtils.getOpenWeatherMapAPIKey();
    }

    /**
     * Build.BUILD_DATE is taken as seconds and scaled to milliseconds, so a value of 1000 means
     * 1,000,000 ms; only a strictly later current time returns true.
     */
    public static boolean timeVerified() {
        long unixTime = System.currentTimeMillis();
        if (unixTime > Long.valueOf(Build.BUILD_DATE) * 1000L) {
            return true;
        }
        return false;
    }

    /**
     * Only a one-character chunk is changed here; longer chunks go to decodeString as they are.
     */
    private static char[] toXorChars(String source) {
        char[] array = source.toCharArray();
        if (array.length < 2) {
            array[0] = (char) (array[0] ^ 0x93);
        }
        return array;
    }

    /**
     * Each char is XORed in place with one of seven keys picked by index modulo 7, so index 9 uses
     * case 2's key 111 and index 14 wraps to 216; the result is interned.
     */
    private static String decodeString(char[] array) {
        int length = array.length;
        for (int index = 0; length > index; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 216;
                    break;
                case 1:
                    key = 128;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 151;
                    break;
                case 4:
                    key = 126;
                    break;
                case 5:
                    key = 134;
                    break;
                default:
                    key = 147;
                    break;
            }
            array[index] = (char) (array[index] ^ key);
        }
        return new String(array).intern();
    }
}
