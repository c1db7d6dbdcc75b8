// Stand-in for the platform's clearing of its thread-local holders: each request of the web application starts with
// no session id, remote user or client application name left by an earlier request served on the same thread.
package com.ralnoro.framework.commons.holders;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

public class HoldersCleanupListener implements ServletRequestListener {

	public void requestInitialized(ServletRequestEvent event) {
		SessionHolder.set(null);
		RemoteUserHolder.set(null);
		ClientApplicationNameHolder.set(null);
	}

	public void requestDestroyed(ServletRequestEvent event) {
	}
}
