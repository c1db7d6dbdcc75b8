// Stand-in for the maker's metadata server as seen by one signed-in user (UserContextInterface.getAuthServer()).
package com.ralnoro.services.information;

import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserIdentityInterface;

public class LocalServer implements ServerInterface {
	private final String user;

	/** @param user the user id of the signed-in user (one-time passwords are issued for this user) */
	public LocalServer(String user) {
		this.user = user;
	}

	public MetadataInterface getObjectByPath(PathUrl path) {
		return path == null ? null : Catalog.get().byPath(path.getPath(), path.getType());
	}

	public Repository getFoundationRepository() {
		return new Repository() {
			public String getUrl() {
				return Catalog.get().getRepositoryUrl();
			}
		};
	}

	public UserIdentityInterface generatePassword(Object options) {
		final String password = OneTimePasswords.issue(user);
		return new UserIdentityInterface() {
			public Object getPrincipal() {
				return user;
			}

			public Object getCredential() {
				return password;
			}
		};
	}
}
