// Stand-in for the maker's logical session: the user context, named attributes, locks and destruction.
package com.ralnoro.services.session;

import java.rmi.RemoteException;

import com.ralnoro.services.user.UserContextInterface;

public interface SessionContextInterface {

	UserContextInterface getUserContext();

	/** Locks the session for an owner; a locked session outlives destroy() until its last lock is released. */
	Object lock(String owner) throws RemoteException;

	void unlock(Object lockKey) throws RemoteException;

	void destroy() throws RemoteException;

	void setAttribute(String name, Object value) throws RemoteException;

	Object getAttribute(String name) throws RemoteException;

	String getId();

	boolean isDestroyed();
}
