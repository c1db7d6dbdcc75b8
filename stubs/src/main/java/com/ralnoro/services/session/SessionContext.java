// Stand-in for the maker's logical session of one signed-in user.
package com.ralnoro.services.session;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;

public class SessionContext implements SessionContextInterface {

	private static final Logger LOG = Logger.getLogger(SessionContext.class);

	private final String id = UUID.randomUUID().toString();
	private final SessionService owner;
	private final UserContextInterface userContext;
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private final Set<Object> locks = new HashSet<Object>();
	private boolean destroyRequested;
	private volatile boolean destroyed;

	SessionContext(SessionService owner, UserServiceInterface userService, String userId) {
		this.owner = owner;
		this.userContext = userService.newUserContext(userId, this);
	}

	public String getId() {
		return id;
	}

	public UserContextInterface getUserContext() {
		return userContext;
	}

	public synchronized Object lock(String owner) {
		checkAlive();
		Object key = owner + "#" + UUID.randomUUID();
		locks.add(key);
		return key;
	}

	public synchronized void unlock(Object lockKey) {
		locks.remove(lockKey);
		if (destroyRequested && locks.isEmpty())
			doDestroy();
	}

	public synchronized void destroy() {
		destroyRequested = true;
		if (locks.isEmpty())
			doDestroy();
	}

	private void doDestroy() {
		if (destroyed)
			return;
		destroyed = true;
		attributes.clear();
		owner.remove(this);
		LOG.debug("Session " + id + " of " + userContext.getUserId() + " destroyed");
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void setAttribute(String name, Object value) {
		checkAlive();
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	private void checkAlive() {
		if (destroyed)
			throw new IllegalStateException("Session " + id + " is destroyed");
	}

	@Override
	public String toString() {
		return "SessionContext[" + id + ", " + userContext.getUserId() + "]";
	}
}
