package com.galtalor.obsidian.util;

import java.security.MessageDigest;

/**
 * Encoding helpers for the OAuth signing: Base64 through android.util.Base64, and a digest as
 * lower-case hex.
 */
public class Base64 {

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}

	/**
	 * Hex digest of the UTF-8 bytes of message with the given algorithm, or null on failure.
	 */
	public static String getEncryptedHash(String algorithm, String message) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(message.getBytes("UTF-8"));
			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				result.append(String.format("%02x", b));
			}
			return result.toString();
		} catch (Exception e) {
			Util.logE("Base64.getEncryptedHash :: Exception " + e.getMessage());
			return null;
		}
	}
}
