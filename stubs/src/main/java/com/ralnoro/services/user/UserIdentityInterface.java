// Stand-in for the maker's user identity: a principal (user id) and a credential (password).
package com.ralnoro.services.user;

public interface UserIdentityInterface {

	Object getPrincipal();

	Object getCredential();
}
