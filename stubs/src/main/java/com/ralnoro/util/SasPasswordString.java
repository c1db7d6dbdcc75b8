// Stand-in for the maker's stored-password encoding: a reversible encoding, "{SAS002}" followed by the Base64 of the
// UTF-8 bytes of the password.
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;

public final class SasPasswordString {

	private static final String PREFIX = "{SAS002}";

	private SasPasswordString() {
	}

	public static boolean isEncoded(String value) {
		return value != null && value.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	/** The algorithm name is accepted as given; every algorithm gives the one encoding of this stand-in. */
	public static String encode(String algorithm, String value) throws SasPasswordEncodingException {
		if (value == null)
			throw new SasPasswordEncodingException("No password to encode");
		return PREFIX + BASE64.encode(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String value) throws SasPasswordEncodingException {
		if (!isEncoded(value))
			return value;
		byte[] bytes = BASE64.decode(value.substring(PREFIX.length()));
		if (bytes == null)
			throw new SasPasswordEncodingException("Not a valid encoded password");
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
