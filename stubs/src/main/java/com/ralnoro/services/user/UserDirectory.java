// Stand-in for the maker's metadata server user store: reads the users file (platform-users.txt on the class path,
// or the file named by the system property ralnoro.users.file) and checks user ids and passwords, also the one-time
// passwords that the metadata server stand-in (OneTimePasswords) issued.
package com.ralnoro.services.user;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.ralnoro.services.information.OneTimePasswords;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

public class UserDirectory {

	/** One line of the users file: user id | person name | password | flags (trusted, admin, anonymous). */
	public static final class User {
		private final String userId;
		private final String personName;
		private final String password;
		private final Set<String> flags;

		User(String userId, String personName, String password, Set<String> flags) {
			this.userId = userId;
			this.personName = personName;
			this.password = password;
			this.flags = flags;
		}

		public String getUserId() {
			return userId;
		}

		public String getPersonName() {
			return personName;
		}

		public String getPassword() {
			return password;
		}

		public boolean hasFlag(String flag) {
			return flags.contains(flag);
		}
	}

	private static UserDirectory defaultDirectory;

	private final Map<String, User> users = new LinkedHashMap<String, User>();

	public static synchronized UserDirectory getDefault() {
		if (defaultDirectory == null) {
			String file = System.getProperty("ralnoro.users.file");
			try {
				InputStream in = file != null ? new FileInputStream(file)
						: UserDirectory.class.getClassLoader().getResourceAsStream("platform-users.txt");
				if (in == null)
					throw new IllegalStateException("platform-users.txt is not on the class path");
				defaultDirectory = new UserDirectory(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the users file", e);
			}
		}
		return defaultDirectory;
	}

	public UserDirectory(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				if (f.length < 3)
					throw new IOException("Bad line in users file: " + line);
				Set<String> flags = new HashSet<String>();
				if (f.length > 3)
					for (String flag : f[3].split(","))
						flags.add(flag.trim().toLowerCase());
				User u = new User(f[0].trim(), f[1].trim(), f[2].trim(), flags);
				users.put(u.userId.toLowerCase(), u);
			}
		} finally {
			r.close();
		}
	}

	/** User ids are matched without regard to case. */
	public User getUser(String userId) {
		return userId == null ? null : users.get(userId.toLowerCase());
	}

	/** The first user carrying the flag (trusted, admin or anonymous), or null. */
	public User getUserWithFlag(String flag) {
		for (User u : users.values())
			if (u.hasFlag(flag))
				return u;
		return null;
	}

	/** The user when the password is the user's (stored plain or encoded) or a one-time password issued to the user, else null. */
	public User authenticate(String userId, String password) {
		User u = getUser(userId);
		if (u == null || password == null)
			return null;
		try {
			if (SasPasswordString.decode(password).equals(SasPasswordString.decode(u.password)))
				return u;
		} catch (SasPasswordEncodingException e) {
			return null;
		}
		return OneTimePasswords.redeem(u.getUserId(), password) ? u : null;
	}

	@Override
	public String toString() {
		return "UserDirectory" + Arrays.toString(users.keySet().toArray());
	}
}
