// Stand-in for the maker's tc Server subject provider: maps the container-authenticated user held in
// RemoteUserHolder to the metadata server's Subject (an OMIServerPrincipal) through the stand-in's user store;
// null for a user the store does not know.
package com.ralnoro.svcs.authentication.vfabrictcsvr;

import javax.security.auth.Subject;

import com.ralnoro.framework.commons.holders.RemoteUserHolder;
import com.ralnoro.services.security.login.OMIServerPrincipal;
import com.ralnoro.services.user.UserDirectory;

public class VfabricTCSvrSubjectProvider {

	public Subject getSubject() {
		UserDirectory.User user = UserDirectory.getDefault().getUser(RemoteUserHolder.get());
		if (user == null)
			return null;
		Subject subject = new Subject();
		subject.getPrincipals().add(new OMIServerPrincipal(user.getUserId(), user.getPersonName()));
		return subject;
	}
}
