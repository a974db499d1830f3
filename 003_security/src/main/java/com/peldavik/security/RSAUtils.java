/*
 * Encrypts and decrypts strings with RSA, using Base64 keys: public keys in X.509 form and private
 * keys in PKCS#8 form. Plaintext is cut into 117-byte blocks and ciphertext into 128-byte blocks.
 * Encrypted output is hex from SecurityUtils.toHex, and decrypt input is parsed back with
 * SecurityUtils.toByte. Every method reads the shared SecurityUtils.flag once at entry.
 * rsaDecryptByPrivateKey increments PacifierInfo.updateCount when that flag is set, and
 * rsaDecryptByPublicKey inverts the flag when the count is nonzero, so the order of calls changes
 * how later calls behave.
 */
package com.peldavik.security;

import android.util.Base64;

import com.peldavik.aegis.PacifierInfo;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加解密;
 *
 */
public class RSAUtils {

	/**
	 * 公钥加密
	 */
	public static String rsaEncryptByPublicKey(String data, String publicKey, String transformation) throws Exception {
		// The key string must be Base64 of the DER bytes, because the spec below expects raw
		// encoded bytes.
		byte[] decodekey = Base64.decode(publicKey, Base64.DEFAULT);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decodekey);
		KeyFactory keyFactory = KeyFactory.getInstance(
				"RSA");
		// The flag is copied once so the whole call keeps one value even if the shared field
		// changes meanwhile.
		boolean flag = SecurityUtils.flag;
		PublicKey x509key = keyFactory
				.generatePublic(x509KeySpec);
		Cipher cipher = Cipher
				.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, x509key);

		// getBytes uses the platform default charset, and the decrypt methods rebuild text with
		// new String in the same default, so both ends must share it.
		byte[] publicData = data.getBytes();
		/*
		 * A 1024-bit RSA block holds at most 117 bytes of plaintext,
		 * so the data is encrypted in chunks.
		 */
		int length = publicData.length;
		// Example with flag false and 250 bytes: blocks start at 0, 117 and 234 with sizes 117,
		// 117 and 16, giving three 128-byte ciphertexts, so 384 bytes or 768 hex characters.
		int MAX_ENCRYPT_BLOCK = 117;
		int i = 0;
		int j = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// with the flag set, the first block is processed before the end check
		boolean checkEnd = !flag;

		// With flag false the loop runs only while bytes remain, so empty input yields an empty
		// string. With flag true the first pass always runs, even on empty input.
		while (!checkEnd
				|| length - i > 0) {
			byte[] cache;
			if (length - i > MAX_ENCRYPT_BLOCK) {
				cache = cipher.doFinal(publicData, i, MAX_ENCRYPT_BLOCK);
				if (flag) {
					// When the flag is set, this call replaces the full block with one call over
					// the whole remaining tail.
					cache = cipher.doFinal(publicData, i, length - i);
				}
			} else {
				cache = cipher.doFinal(publicData, i, length - i);
			}
			out.write(cache, 0, cache.length);
			j += 1;
			// The offset is recomputed from the block count, so it always lands on a multiple of
			// the block size.
			i = j * MAX_ENCRYPT_BLOCK;
			checkEnd = true;
		}
		byte[] encryptedData = out.toByteArray();
		out.close();
		return SecurityUtils.toHex(encryptedData);
	}

	public static String rsaEncryptByPublicKey(String data, String publicKey) throws Exception {
		// This default padding is the one the 117-byte limit above is based on.
		return rsaEncryptByPublicKey(data, publicKey, "RSA/ECB/PKCS1Padding");
	}

	/**
	 * 公钥解密
	 */
	public static String rsaDecryptByPublicKey(String data, String publicKey, String transformation) throws Exception {
		byte[] decodekey = Base64.decode(publicKey, Base64.DEFAULT);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decodekey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		boolean flag = SecurityUtils.flag;
		PublicKey x509key = keyFactory
				.generatePublic(x509KeySpec);
		Cipher cipher = Cipher
				// 此处使用与加密时相同的算法
				.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, x509key);
		// The input must be the hex form produced by toHex.
		byte[] publicData = SecurityUtils.toByte(data);

		/*
		 * A 1024-bit RSA block is 128 bytes of ciphertext,
		 * so the data is decrypted in chunks.
		 */
		int length = publicData.length;
		// Each ciphertext block is as long as the modulus, so the hex input should decode to a
		// multiple of 128 bytes.
		int MAX_DECRYPT_BLOCK = 128;
		int i = 0;
		int j = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// with the flag set, the first block is processed before the end check
		boolean checkEnd = !flag;

		while (!checkEnd
				|| length - i > 0) {
			byte[] cache;
			if (length - i > MAX_DECRYPT_BLOCK) {
				cache = cipher.doFinal(publicData, i, MAX_DECRYPT_BLOCK);
				if (flag) {
					cache = cipher.doFinal(publicData, i, length - i);
				}
			} else {
				cache = cipher.doFinal(publicData, i, length - i);
			}
			out.write(cache, 0, cache.length);
			j += 1;
			i = j * MAX_DECRYPT_BLOCK;
			checkEnd = true;
		}
		byte[] decryptedData = out.toByteArray();
		out.close();
		String resultText = new String(decryptedData);
		// After any decrypt made once the counter is nonzero, the shared flag is inverted for
		// every later call in both classes.
		if (PacifierInfo.updateCount != 0) {
			SecurityUtils.flag = !flag;
		}
		return resultText;
	}

	public static String rsaDecryptByPublicKey(String data, String publicKey) throws Exception {
		return rsaDecryptByPublicKey(data, publicKey, "RSA/ECB/PKCS1Padding");
	}

	/**
	 * 私钥加密
	 */
	public static String rsaEncryptByPrivateKey(String data, String algorithm, String privateKey) throws Exception {
		byte[] decodekey = Base64.decode(privateKey, Base64.DEFAULT);
		boolean flag = SecurityUtils.flag;
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(decodekey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PrivateKey priKey = keyFactory
				.generatePrivate(pkcs8KeySpec);
		Cipher cipher = Cipher
				.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, priKey);

		byte[] publicData = data.getBytes();
		/*
		 * A 1024-bit RSA block holds at most 117 bytes of plaintext,
		 * so the data is encrypted in chunks.
		 */
		int length = publicData.length;
		int MAX_ENCRYPT_BLOCK = 117;
		int i = 0;
		int j = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// with the flag set, the first block is processed before the end check
		boolean checkEnd = !flag;

		// This is the same chunk loop as above, written with an explicit break instead of a loop
		// condition.
		while (true) {
			if (checkEnd
					&& length - i <= 0)
				break;
			byte[] cache;
			if (length - i > MAX_ENCRYPT_BLOCK) {
				cache = cipher.doFinal(publicData, i, MAX_ENCRYPT_BLOCK);
				if (flag) {
					cache = cipher.doFinal(publicData, i, length - i);
				}
			} else {
				cache = cipher.doFinal(publicData, i, length - i);
			}
			out.write(cache, 0, cache.length);
			j += 1;
			i = j * MAX_ENCRYPT_BLOCK;
			checkEnd = true;
		}
		byte[] encryptedData = out.toByteArray();
		out.close();
		return SecurityUtils.toHex(encryptedData);
	}

	protected static String rsaEncryptByPrivateKey(String data, String algorithm) throws Exception {
		// The key here is the SecurityUtils constant, not one supplied by the caller.
		return rsaEncryptByPrivateKey(data, algorithm, SecurityUtils.RSA_PRIV_KEY);
	}

	protected static String rsaEncryptByPrivateKey(String data) throws Exception {
		return rsaEncryptByPrivateKey(data, "RSA/ECB/PKCS1Padding");
	}

	/**
	 * 私钥解密
	 */
	public static String rsaDecryptByPrivateKey(String data, String algorithm, String privateKey) throws Exception {
		boolean flag = SecurityUtils.flag;
		byte[] decodekey = Base64.decode(privateKey, Base64.DEFAULT);
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(decodekey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PrivateKey priKey = keyFactory
				.generatePrivate(pkcs8KeySpec);
		Cipher cipher = Cipher
				// 此处使用与加密时相同的算法
				.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, priKey);
		byte[] publicData = SecurityUtils.toByte(data);

		/*
		 * A 1024-bit RSA block is 128 bytes of ciphertext,
		 * so the data is decrypted in chunks.
		 */
		int length = publicData.length;
		int MAX_DECRYPT_BLOCK = 128;
		int i = 0;
		int j = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// with the flag set, the first block is processed before the end check
		boolean checkEnd = !flag;
		if (flag) {
			// This counter is what later lets rsaDecryptByPublicKey flip the shared flag.
			PacifierInfo.updateCount++;
		}

		while (true) {
			if (checkEnd
					&& length - i <= 0) {
				// The result is returned from inside the loop once the offset passes the end.
				byte[] decryptedData = out.toByteArray();
				out.close();
				return new String(decryptedData);
			}
			byte[] cache;
			if (length - i > MAX_DECRYPT_BLOCK) {
				cache = cipher.doFinal(publicData, i, MAX_DECRYPT_BLOCK);
				if (flag) {
					cache = cipher.doFinal(publicData, i, length - i);
				}
			} else {
				cache = cipher.doFinal(publicData, i, length - i);
			}
			out.write(cache, 0, cache.length);
			j++;
			i = j * MAX_DECRYPT_BLOCK;
			checkEnd = true;
		}
	}

	protected static String rsaDecryptByPrivateKey(String data, String algorithm) throws Exception {
		// The decrypt side uses the same constant key as rsaEncryptByPrivateKey.
		return rsaDecryptByPrivateKey(data, algorithm, SecurityUtils.RSA_PRIV_KEY);
	}

	protected static String rsaDecryptByPrivateKey(String data) throws Exception {
		return rsaDecryptByPrivateKey(data, "RSA/ECB/PKCS1Padding");
	}
}
