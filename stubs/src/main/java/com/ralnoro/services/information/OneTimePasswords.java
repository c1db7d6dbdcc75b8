// Stand-in for the one-time passwords of the maker's metadata server: issued to a user, good for one sign-in.
package com.ralnoro.services.information;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OneTimePasswords {
	/** Prefix of every one-time password, so sign-in code can tell them from stored passwords. */
	public static final String PREFIX = "{otp}";
	private static final Map<String, String> ISSUED = new ConcurrentHashMap<String, String>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private OneTimePasswords() {
	}

	public static String issue(String user) {
		String password = PREFIX + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		ISSUED.put(password, user);
		return password;
	}

	/** True (once) if the password was issued to the user; the password is then used up. */
	public static boolean redeem(String user, String password) {
		return password != null && user != null && ISSUED.remove(password, user);
	}
}
