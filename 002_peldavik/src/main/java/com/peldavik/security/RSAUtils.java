/*
 * Encrypts and decrypts text with keys given as Base64 strings, public keys in X.509 form and
 * private keys in PKCS#8. Encryption feeds the input's bytes to the cipher in 117-byte pieces and
 * returns the joined output as hex via SecurityUtils.toHex. Decryption reads hex via
 * SecurityUtils.toByte, works in 128-byte pieces and returns a String. Default transformation and
 * key-factory names come from the decoded table. The methods share static state:
 * SecurityUtils.enabled changes their loops, rsaDecryptByPrivateKey counts calls in
 * CloudNumber.decryptCounter, and rsaDecryptByPublicKey reads that counter to flip the flag.
 */
package com.peldavik.security;

import android.util.Base64;

import com.peldavik.cloud.location.CloudNumber;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {
    private static final String[] decodedStrings;

    // Decodes the obfuscated string table; each entry is prefixed by its length.
	static {
        // Same chunk walk as in License but with a first chunk of 20 chars. Entry 0 is the default
        // transformation for Cipher.getInstance, and entry 1 is the KeyFactory algorithm name.
        String[] strings = new String[2];
        int i = 0;
        String encoded = "";
        int length = "".length();
        int toIndex = 20;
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
    }
	
	/**
	 * Mode 1 is Cipher.ENCRYPT_MODE. With the flag clear, a 300-byte input goes through as pieces
	 * at offsets 0, 117 and 234 of 117, 117 and 66 bytes, each doFinal output appended in order;
	 * an empty input produces an empty hex string.
	 */
	public static String rsaEncryptByPublicKey(String source, String cipherId, String publicKeyText) throws Exception {
		byte[] keyBytes = Base64.decode(publicKeyText, Base64.DEFAULT);
		boolean enabledLocal= SecurityUtils.enabled;
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(decodedStrings[1]);
		PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
		Cipher cipher = Cipher.getInstance(cipherId);
		cipher.init(1, publicKey);
		// getBytes uses the platform default charset, matching the default-charset String built by
		// the decrypt methods.
		byte[] source_Bytes = source.getBytes();
		int source_length = source_Bytes.length;
		int offset = 0;
		int i = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// When the flag is set, the first block is processed before the end check.
		boolean checkEnd = !enabledLocal;
		while (true) {
			if (checkEnd && source_length - offset <= 0) {
				break;
			}
			byte[] cache;
			if (source_length - offset > 117) {
				cache = cipher.doFinal(source_Bytes, offset, 117);
				// With the flag set, the remaining bytes are also passed whole to doFinal and that
				// output replaces the 117-byte piece; the loop still advances by 117.
				if (enabledLocal) {
					cache = cipher.doFinal(source_Bytes, offset, source_length - offset);
				}
			} else {
				cache = cipher.doFinal(source_Bytes, offset, source_length - offset);
			}
			out.write(cache, 0, cache.length);
			i++;
			offset = 117 * i;
			checkEnd = true;
		}
		byte[] decryptedData = out.toByteArray();
		out.close();
		return SecurityUtils.toHex(decryptedData);
	}


    public static String rsaEncryptByPublicKey(String source, String publicKeyText) throws Exception {
        return rsaEncryptByPublicKey(source, decodedStrings[0], publicKeyText);
    }

    public static String rsaEncryptByPublicKey(String source) throws Exception {
        try {
            // Returns null instead of throwing when SecurityUtils.authorized() refuses; the key
            // comes from SecurityUtils.getPrivateRSAPubKey.
            if (!SecurityUtils.authorized()) {
                return null;
            }
            return rsaEncryptByPublicKey(source, decodedStrings[0], SecurityUtils.getPrivateRSAPubKey());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Mode 2 is Cipher.DECRYPT_MODE. With the flag clear, a 256-byte input is split at offsets 0
     * and 128, and the decrypted pieces are joined before conversion to a String with the default
     * charset.
     */
    public static String rsaDecryptByPublicKey(String encryptedHex, String cipherId, String publicKeyText) throws Exception {
        byte[] keyBytes = Base64.decode(publicKeyText, Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(decodedStrings[1]);
        boolean enabledLocal= SecurityUtils.enabled;
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance(cipherId);
        cipher.init(2, publicKey);
        byte[] encrypted_Bytes = SecurityUtils.toByte(encryptedHex);
        int encrypted_length = encrypted_Bytes.length;
        int offset = 0;
        int i = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // When the flag is set, the first block is processed before the end check.
        boolean checkEnd = !enabledLocal;
        while (true) {
            if (checkEnd && encrypted_length - offset <= 0) {
                break;
            }
            byte[] cache;
            if (encrypted_length - offset > 128) {
                cache = cipher.doFinal(encrypted_Bytes, offset, 128);
                if (enabledLocal) {
                    cache = cipher.doFinal(encrypted_Bytes, offset, encrypted_length - offset);
                }
            } else {
                cache = cipher.doFinal(encrypted_Bytes, offset, encrypted_length - offset);
            }
            out.write(cache, 0, cache.length);
            i++;
            offset = 128 * i;
            checkEnd = true;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        String decryptedStr = new String(decryptedData);
        // Once any private-key decryption has run while the flag was set, the counter is nonzero,
        // and every later call here sets SecurityUtils.enabled to the opposite of the value read
        // on entry. Entering with true leaves false, and the next call then restores true.
        if (CloudNumber.decryptCounter != 0) {
            SecurityUtils.enabled = !enabledLocal;
        }
        return decryptedStr;
    }


    public static String rsaDecryptByPublicKey(String encryptedHex, String publicKeyText) throws Exception {
        return rsaDecryptByPublicKey(encryptedHex, decodedStrings[0], publicKeyText);
    }

    /**
     * Mirrors rsaEncryptByPublicKey but with a PKCS#8 private key, so the text can be read back
     * with the matching public key through rsaDecryptByPublicKey. License.genLicense reaches it
     * through the protected single-argument overload, which their shared package permits.
     */
    public static String rsaEncryptByPrivateKey(String source, String cipherId, String privateKeyText) throws Exception {
        boolean enabledLocal = SecurityUtils.enabled;
        byte[] keyBytes = Base64.decode(privateKeyText, Base64.DEFAULT);
        PKCS8EncodedKeySpec pKCS8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(decodedStrings[1]);
        PrivateKey privateKey = keyFactory.generatePrivate(pKCS8KeySpec);
        Cipher cipher = Cipher.getInstance(cipherId);
        cipher.init(1, privateKey);
        byte[] source_Bytes = source.getBytes();
        int source_length = source_Bytes.length;
        int offset = 0;
        int i = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // When the flag is set, the first block is processed before the end check.
        boolean checkEnd = !enabledLocal;
        while (true) {
            if (checkEnd && source_length - offset <= 0) {
                break;
            }
            byte[] cache;
            if (source_length - offset > 117) {
                cache = cipher.doFinal(source_Bytes, offset, 117);
                if (enabledLocal) {
                    cache = cipher.doFinal(source_Bytes, offset, source_length - offset);
                }
            } else {
                cache = cipher.doFinal(source_Bytes, offset, source_length - offset);
            }
            out.write(cache, 0, cache.length);
            i++;
            offset = 117 * i;
            checkEnd = true;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        return SecurityUtils.toHex(decryptedData);
    }


    /**
     * The protected overloads take the key from SecurityUtils.getPrivateRSAPrivKey, so only
     * classes in this package or subclasses can encrypt with it.
     */
    protected static String rsaEncryptByPrivateKey(String source, String cipherId) throws Exception {
        return rsaEncryptByPrivateKey(source, cipherId, SecurityUtils.getPrivateRSAPrivKey());
    }

    protected static String rsaEncryptByPrivateKey(String source) throws Exception {
        return rsaEncryptByPrivateKey(source, decodedStrings[0]);
    }

    public static String rsaDecryptByPrivateKey(String encryptedHex, String cipherId, String privateKeyText) throws Exception {
        byte[] keyBytes = Base64.decode(privateKeyText, Base64.DEFAULT);
        PKCS8EncodedKeySpec pKCS8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        boolean enabledLocal= SecurityUtils.enabled;
        KeyFactory keyFactory = KeyFactory.getInstance(decodedStrings[1]);
        PrivateKey privateKey = keyFactory.generatePrivate(pKCS8KeySpec);
        Cipher cipher = Cipher.getInstance(cipherId);
        cipher.init(2, privateKey);
        byte[] encrypted_Bytes = SecurityUtils.toByte(encryptedHex);
        int encrypted_length = encrypted_Bytes.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        int offset = 0;
        // When the flag is set, the first block is processed before the end check.
        boolean checkEnd;
        if (enabledLocal) {
            // Each call made while the flag is set adds one to the shared counter, which
            // rsaDecryptByPublicKey treats as the signal to start toggling SecurityUtils.enabled;
            // with the flag clear the counter is left alone.
            int prev = CloudNumber.decryptCounter;
            CloudNumber.decryptCounter = prev + 1;
            checkEnd = false;
        } else {
            checkEnd = true;
        }
        while (true) {
            if (checkEnd && encrypted_length - offset <= 0) {
                break;
            }
            byte[] cache;
            if (encrypted_length - offset > 128) {
                cache = cipher.doFinal(encrypted_Bytes, offset, 128);
                if (enabledLocal) {
                    cache = cipher.doFinal(encrypted_Bytes, offset, encrypted_length - offset);
                }
            } else {
                cache = cipher.doFinal(encrypted_Bytes, offset, encrypted_length - offset);
            }
            out.write(cache, 0, cache.length);
            i++;
            offset = 128 * i;
            checkEnd = true;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        return new String(decryptedData);
    }


    protected static String rsaDecryptByPrivateKey(String encryptedHex, String cipherId) throws Exception {
        return rsaDecryptByPrivateKey(encryptedHex, cipherId, SecurityUtils.getPrivateRSAPrivKey());
    }

    protected static String rsaDecryptByPrivateKey(String encryptedHex) throws Exception {
        return rsaDecryptByPrivateKey(encryptedHex, decodedStrings[0]);
    }

    /**
     * As in License, only one-character chunks are changed, with this class's own constant.
     */
    private static char[] toXorChars(String source) {
        char[] array = source.toCharArray();
        if (array.length < 2) {
            array[0] = (char) (array[0] ^ 0xdd);
        }
        return array;
    }

    /**
     * Same seven-key, index-modulo-7 XOR as License with different keys: position 3 uses 84 and
     * position 7 wraps back to 6.
     */
    private static String decodeString(char[] array) {
        int length = array.length;
        for (int p = 0; length > p; p++) {
            int key;
            switch (p % 7) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 233;
                    break;
                case 3:
                    key = 84;
                    break;
                case 4:
                    key = 28;
                    break;
                case 5:
                    key = 141;
                    break;
                default:
                    key = 221;
                    break;
            }
            array[p] = (char) (array[p] ^ key);
        }
        return new String(array).intern();
    }

}
