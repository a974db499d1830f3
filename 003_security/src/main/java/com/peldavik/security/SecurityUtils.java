/*
 * Converts between byte arrays and uppercase hex strings and holds the shared flag and private key
 * that RSAUtils reads. The hex loops also take their first-step behaviour from the flag.
 */
package com.peldavik.security;

public class SecurityUtils {
	protected static final String RSA_PRIV_KEY = "YOUR_RSA_PRIVATE_KEY_BASE64";
	/**
	 * This shared mutable state is read by every loop here and in RSAUtils.
	 */
	public static boolean flag;

	public static String toHex(byte[] data) {
		if (data == null) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer(data.length * 2);
			int i = 0;
			// with the flag set, the first byte is written before the bounds check
			boolean checkEnd = !flag;
			while (true) {
				if (checkEnd && i >= data.length) {
					return sb.toString();
				}
				appendHexByte(sb, data[i]);
				i++;
				checkEnd = true;
			}
		}
	}

	public static byte[] toByte(String hex) {
		// An odd trailing character is ignored: "ABC" gives len 1.
		int len = hex.length() / 2;
		byte[] result = new byte[len];
		int i = 0;
		// with the flag set, the first byte is parsed before the bounds check
		boolean checkEnd = !flag;
		while (true) {
			if (checkEnd && i >= len) {
				return result;
			}
			// Each pair is parsed in base 16, so "FF" gives 255, and byteValue then yields -1.
			result[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2),
					16).byteValue();
			i++;
			checkEnd = true;
		}
	}

	private static void appendHexByte(StringBuffer sb, byte b) {
		// Masking with 0xF removes sign extension, so byte -1 gives "FF".
		sb.append("0123456789ABCDEF".charAt(b >> 4 & 0xF)).append(
				"0123456789ABCDEF".charAt(b & 0xF));
	}
}
