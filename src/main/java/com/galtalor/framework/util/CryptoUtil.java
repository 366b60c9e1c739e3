package com.galtalor.framework.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Formatter;

/**
 * Hashing and Base-64 encoding utility methods
 */
public class CryptoUtil
{
	// ------------------------------------------------------
	// Constants
	// ------------------------------------------------------
	/** Signing methods */
	public static final String SIGNING_METHOD_PLAIN_TEXT = "PLAINTEXT";
	public static final String SIGNING_METHOD_HMAC_SHA1 = "HMAC-SHA1";
	public static final String SIGNING_METHOD_RSA_SHA1 = "RSA-SHA1";

	/** Message digest algorithms */
	public static final String MESSAGE_DIGEST_ALGORITHM_MD2 = "MD2";
	public static final String MESSAGE_DIGEST_ALGORITHM_MD5 = "MD5";
	/**
	 * The trailing numbers are the lengths of the hex strings getEncryptedHash returns, two
	 * characters per digest byte. For example, SHA-1's 20 bytes give 40 characters and SHA-512's
	 * 64 bytes give 128.
	 */
	public static final String MESSAGE_DIGEST_ALGORITHM_SHA_1 = "SHA-1";			// 40
	public static final String MESSAGE_DIGEST_ALGORITHM_SHA_256 = "SHA-256";		// 64
	public static final String MESSAGE_DIGEST_ALGORITHM_SHA_384 = "SHA-384";		// 96
	public static final String MESSAGE_DIGEST_ALGORITHM_SHA_512 = "SHA-512";		// 128

	/** Keyed MAC algorithms */
	public static final String MAC_ALGORITHM_HMAC_MD5 = "HmacMD5";
	public static final String MAC_ALGORITHM_HMAC_SHA_1 = "HmacSHA1";
	public static final String MAC_ALGORITHM_HMAC_SHA_256 = "HmacSHA256";
	public static final String MAC_ALGORITHM_HMAC_SHA_384 = "HmacSHA384";
	public static final String MAC_ALGORITHM_HMAC_SHA_512 = "HmacSHA512";

	// ------------------------------------------------------
	// Encryption / Hash methods
	// ------------------------------------------------------

	/**
	 * Create an encrypted hash of a string
	 * 
	 * @param hashAlgoritm A hashing algorithm
	 * @param message The message to be hashed
	 * @return The encrypted hash string
	 */
	public static String getEncryptedHash(String hashAlgoritm, String message)
	{
		String encryptedHash = null;

		// Only these six names are accepted, compared exactly and case-sensitively. A null, empty
		// or other name is logged and the method returns null.
		if(!TextUtils.isEmpty(hashAlgoritm) && (TextUtils.equals(hashAlgoritm, MESSAGE_DIGEST_ALGORITHM_MD2) ||
										   TextUtils.equals(hashAlgoritm, MESSAGE_DIGEST_ALGORITHM_MD5) ||
										   TextUtils.equals(hashAlgoritm, MESSAGE_DIGEST_ALGORITHM_SHA_1) ||
										   TextUtils.equals(hashAlgoritm, MESSAGE_DIGEST_ALGORITHM_SHA_256) ||
										   TextUtils.equals(hashAlgoritm, MESSAGE_DIGEST_ALGORITHM_SHA_384) ||
										   TextUtils.equals(hashAlgoritm, MESSAGE_DIGEST_ALGORITHM_SHA_512)))
		{
			try
			{
				// A null message throws here; the exception is caught below and the method returns
				// null.
				byte[] messageBytes = message.getBytes("UTF-8");

				MessageDigest messageDigest = MessageDigest.getInstance(hashAlgoritm);

				byte[] digestedBytes = messageDigest.digest(messageBytes);

				// -- Conversion with Formatter
				Formatter byteFormatter = new Formatter();
				for(byte b : digestedBytes)
				{
					// Formatter prints a negative byte as unsigned, so -1 becomes "ff", and the 02
					// width turns 5 into "05". Every byte therefore adds exactly two characters.
					byteFormatter.format("%02x", b);
				}

				encryptedHash = byteFormatter.toString().toLowerCase();
			}
			catch(Exception e)
			{
				// Any failure here, including an unknown charset or algorithm, leaves the result
				// null.
				Util.logE("CryptoUtil.getEncryptedHash() :: EXCEPTION:" + e.toString());
			}
		}
		else
		{
			Util.logE("CryptoUtil.getEncryptedHash() :: [algorithm] can be only one of [MESSAGE_DIGEST_ALGORITHM_] values");
		}

		return encryptedHash;
	}

	/**
	 * Encode a byte array in Base-64 and optionally line-split the string to a 76-line character column length
	 * 
	 * @param bytes A byte array to be encoded in Base-64
	 * @param lineSplitting A boolean indicating whether or not to line split the string to a 76-line character column length
	 * @return The Base-64 encoded representation of the byte array as a string
	 */
	public static String encodeBase64(byte[] bytes, boolean lineSplitting)
	{
		// A null array returns this empty string, while an exception during encoding returns null.
		String base64String = "";
		final String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

		try
		{

			if(bytes != null)
			{
				// Counts the bytes needed to reach a multiple of 3. 4 bytes need 2 and 5 bytes
				// need 1. The outer % 3 keeps an exact multiple, such as 6 bytes, at 0 instead of
				// 3.
				int zeroPadding = (3 - bytes.length % 3) % 3;

				byte[] padded = zeroPad(bytes.length + zeroPadding, bytes);

				for(int i = 0; i < padded.length; i += 3)
				{
					// The & 255 stops sign extension, so a negative byte cannot set the high bits
					// of the 24-bit group.
					int octets24bit = (padded[i] & 255) << 16;
					octets24bit += (padded[i + 1] & 255) << 8;
					octets24bit += padded[i + 2] & 255;

					// Each group of three bytes splits into four 6-bit values from 0 to 63, which
					// index the 64-character alphabet.
					int subOctet1 = octets24bit >> 18 & 63;
					int subOctet2 = octets24bit >> 12 & 63;
					int subOctet3 = octets24bit >> 6 & 63;
					int subOctet4 = octets24bit & 63;

					base64String += base64.charAt(subOctet1);
					base64String += base64.charAt(subOctet2);
					base64String += base64.charAt(subOctet3);
					base64String += base64.charAt(subOctet4);
				}

				// -- Truncate trailing 'A' padding, then add in '=' padding if necessary
				base64String = base64String.substring(0, base64String.length() - zeroPadding);
				// Adds "", "=" or "==" for 0, 1 or 2 padding bytes.
				base64String += "==".substring(0, zeroPadding);

				if(lineSplitting)
				{
					// -- Split the string into 76-line character columns
					base64String = splitLines(base64String);
				}
			}
		}
		catch(Exception e)
		{
			Util.logE("CryptoUtil.encodeBase64() :: EXCEPTION:" + e.toString());
			base64String = null;
		}

		return base64String;
	}

	/**
	 * Encode a string in Base-64 and optionally line-split the string to a 76-line character column length
	 * 
	 * @param string A string to be encoded in Base-64
	 * @param lineSplitting A boolean indicating whether or not to line split the string to a 76-line character column length
	 * @return The Base-64 encoded representation of the string
	 */
	public static String encodeBase64(String string, boolean lineSplitting)
	{
		byte[] stringArray;

		try
		{
			stringArray = string.getBytes("UTF-8");
		}
		catch(Exception e)
		{
			// Falls back to the platform default charset if UTF-8 encoding throws.
			stringArray = string.getBytes();
		}

		return encodeBase64(stringArray, lineSplitting);
	}

	/**
	 * Zero-pad an array with the specified final length
	 * 
	 * @param finalLength The length the byte-array must be in order to encode it in Base-64 without padding
	 * @param bytes A byte array to be padded
	 * @return A byte array padced with zero's (0x0000)
	 */
	private static byte[] zeroPad(int finalLength, byte[] bytes)
	{
		// A new array is zero-filled, so the bytes after the copied input are already 0.
		byte[] zeroPaddedBytes = new byte[finalLength];
		System.arraycopy(bytes, 0, zeroPaddedBytes, 0, bytes.length);

		return zeroPaddedBytes;
	}

	/**
	 * Split a string to a 76-line character column length
	 * 
	 * @param initialString The string to be split into multiple 76-line character column length lines
	 * @return A multi-line string in which each line is under or at 76-character columns
	 */
	private static String splitLines(String initialString)
	{
		String splitString = "";
		int characterColumns = 76;

		// Produces full 76-character lines and a shorter last line, each ending in "\r\n",
		// including the last one. For example, 100 characters give 76 + CRLF + 24 + CRLF. An empty
		// string stays empty.
		for(int index = 0; index < initialString.length(); index += characterColumns)
		{
			splitString += initialString.substring(index, Math.min(initialString.length(), index + characterColumns));
			splitString += "\r\n";
		}

		return splitString;
	}
}
