// Stand-in for the one-time passwords of the maker's metadata server: issued to a user, good for one sign-in. The
// metadata server is one server for every process on this machine, so each issued password is a file (named by the
// password, holding the user id) under the system's temporary folder.
package com.ralnoro.services.information;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

public final class OneTimePasswords {
	/** Prefix of every one-time password, so sign-in code can tell them from stored passwords. */
	public static final String PREFIX = "{otp}";
	private static final File ISSUED = new File(System.getProperty("java.io.tmpdir"), "ralnoro-one-time-passwords");
	private static final SecureRandom RANDOM = new SecureRandom();

	private OneTimePasswords() {
	}

	public static String issue(String user) {
		String password = PREFIX + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		try {
			ISSUED.mkdirs();
			Files.write(file(password).toPath(), user.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Could not issue a one-time password: " + e, e);
		}
		return password;
	}

	/** True (once) if the password was issued to the user; the password is then used up. */
	public static boolean redeem(String user, String password) {
		if (password == null || user == null || !password.matches("\\{otp\\}[0-9a-f]+"))
			return false;
		File f = file(password);
		try {
			return user.equals(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) && f.delete();
		} catch (IOException e) {
			return false;
		}
	}

	private static File file(String password) {
		return new File(ISSUED, password.substring(PREFIX.length()));
	}
}
