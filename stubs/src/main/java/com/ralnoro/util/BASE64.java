// Stand-in for the maker's BASE64 utility: standard Base64 of bytes.
package com.ralnoro.util;

public final class BASE64 {

	private BASE64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Returns null when the text is not Base64. */
	public static byte[] decode(String text) {
		try {
			return java.util.Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
