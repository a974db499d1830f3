/*
 * Decides whether the running app or a named package may use this code, by matching the current
 * process's package name and the hex digest of the package's first signing certificate against
 * expected values. It also exposes three native key getters behind synchronized wrappers, plus hex
 * encode and decode helpers. The static block must finish first: it XOR-decodes the string table,
 * then sets the expected signature and the whitelist from it, and loads the native library last.
 * The digest algorithm, the hex alphabet, the whitelist and the library name all come from that
 * table.
 */
package com.peldavik.security;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public final class SecurityUtils {
    /**
     * Fixed-size list built from Arrays.asList over two decoded entries; only the no-argument
     * authorized() reads it.
     */
    protected static final List<String> WHITELISTED_APPLICATIONS;

    /**
     * When true, toHex and toByte handle index 0 before they check the array bound.
     */
    public static boolean enabled;

    protected static final String PELDAVIK_APP_SIGNATURE;

    private native static String nativeGetPrivateRSAPrivKey();

    /**
     * Static synchronized methods share the class lock, so the three key getters never run at the
     * same time.
     */
    protected synchronized static String getPrivateRSAPrivKey() {
        return nativeGetPrivateRSAPrivKey();
    }

    private native static String nativeGetPrivateRSAPubKey();

    protected synchronized static String getPrivateRSAPubKey() {
        return nativeGetPrivateRSAPubKey();
    }

    private native static String nativeGetOpenWeatherMapAPIKey();

    protected synchronized static String getOpenWeatherMapAPIKey() {
        return nativeGetOpenWeatherMapAPIKey();
    }

    /**
     * Short-circuit order skips the package-manager lookup whenever the current package name
     * differs.
     */
    public static boolean authorized(Context curContext, String packageName) {
        return ActivityThread.currentPackageName().equals(packageName)
                && validatePeldaVikSignature(curContext, packageName);
    }

    public static boolean authorized(Context curContext, String packageName, String signature) {
        return ActivityThread.currentPackageName().equals(packageName)
                && validateAppSignature(curContext, packageName, signature);
    }

    /**
     * Checks only whitelist membership; no signature is compared.
     */
    public static boolean authorized() {
        return WHITELISTED_APPLICATIONS.contains(ActivityThread.currentPackageName());
    }

    public static boolean validatePeldaVikSignature(Context curContext, String packageName) {
        final String digest = getSignatureDigest(curContext, packageName);
        return TextUtils.equals(digest, PELDAVIK_APP_SIGNATURE);
    }

    public static boolean validateAppSignature(Context curContext,
            String packageName, String signature) {
        final String digest = getSignatureDigest(curContext, packageName);
        return TextUtils.equals(digest, signature);
    }

    /**
     * Hashes the raw bytes of the first APK-contents signer with the algorithm named by
     * decodedStrings[2]. Returns null when the package is missing, has no signers, or the
     * algorithm is unavailable; TextUtils.equals matches a null digest only against null.
     */
    private static String getSignatureDigest(Context curContext, String packageName) {
        try {
            final PackageInfo packageInfo = curContext.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            final Signature[] sigs = packageInfo.signingInfo.getApkContentsSigners();
            if (sigs.length == 0) {
                return null;
            }

            final Signature sig = sigs[0];
            final MessageDigest digester = MessageDigest.getInstance(decodedStrings[2]);
            digester.update(sig.toByteArray());
            return toHex(digester.digest());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes each byte as two table characters, high nibble first: byte 0x3A gives table[3] then
     * table[10]. Null input gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        boolean flag = enabled;
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(2 * bytes.length);
        int i = 0;
        // With the flag set, the first byte is appended before the bounds check.
        boolean checkBounds = !flag;
        while (true) {
            if (checkBounds && i >= bytes.length) {
                return sb.toString();
            }
            appendHexByte(sb, bytes[i]);
            i++;
            checkBounds = true;
        }
    }

    /**
     * Parses two characters per byte in base 16; an odd trailing character is dropped by the
     * length/2 truncation. For example, "0aff" gives {10, -1}, since 255 narrows to -1.
     */
    public static byte[] toByte(String s) {
        boolean flag = enabled;
        byte[] arr = new byte[(s.length() / 2)];
        int i = 0;
        // With the flag set, the first byte is parsed before the bounds check.
        boolean checkBounds = !flag;
        while (true) {
            if (checkBounds && i >= arr.length) {
                return arr;
            }
            arr[i] = Integer.valueOf(s.substring(i * 2, (i * 2) + 2), 16).byteValue();
            i++;
            checkBounds = true;
        }
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        // Masking with 15 after the shift stops a negative byte from sign-extending, so -1 gives
        // index 15.
        char c = decodedStrings[5].charAt((b >> 4) & 15);
        sb.append(c).append(decodedStrings[5].charAt(b & 15));
    }

    /**
     * Changes the given array in place: character i is XORed with the key at position i mod 7, so
     * index 8 reuses the key for index 1 (60). The result is interned.
     */
    private static String xorDecodeToString(char[] array) {
        for (int i = 0; i < array.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 233;
                    break;
                case 3:
                    key = 205;
                    break;
                case 4:
                    key = 90;
                    break;
                case 5:
                    key = 199;
                    break;
                default:
                    key = 132;
                    break;
            }
            array[i] ^= key;
        }
        return new String(array).intern();
    }

    /**
     * A one-character input gets an extra XOR with 0x84 before the keyed pass.
     */
    private static char[] toXorChars(String string) {
        char[] array = string.toCharArray();
        if (array.length < 2) {
            array[0] ^= 0x84;
        }
        return array;
    }

    private static final String[] decodedStrings;
    static {
        // Decodes the string table: each literal holds chunks, the first of a
        // fixed length and every later one preceded by a char giving its length.
        String[] strings = new String[6];
        // Chunk layout: pos starts at -1, so the first chunk spans 0..24, its length character
        // sits at 25, and the next chunk starts at 26. Each chunk becomes one table entry.
        int count = 0;
        String literals = "";
        int len = literals.length();
        char chunkLength = 25;
        int pos = -1;
        while (true) {
            pos++;
            strings[count++] = xorDecodeToString(toXorChars(literals.substring(pos, pos + chunkLength)));
            if ((pos += chunkLength) >= len) {
                break;
            }
            chunkLength = literals.charAt(pos);
        }
        // The second literal keeps filling the table from count, with a first chunk of 40; the two
        // passes together must yield exactly six entries.
        literals = "";
        len = literals.length();
        chunkLength = 40;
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
        // Must follow the assignment of decodedStrings, which these final fields read from.
        PELDAVIK_APP_SIGNATURE = decodedStrings[4];
        WHITELISTED_APPLICATIONS = Arrays.asList(
                decodedStrings[1],
                decodedStrings[0]);
        System.loadLibrary(decodedStrings[3]);
    }
}
