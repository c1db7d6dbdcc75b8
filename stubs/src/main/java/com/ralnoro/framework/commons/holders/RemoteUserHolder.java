// Stand-in for the maker's thread-local holder of the remote (container-authenticated) user.
package com.ralnoro.framework.commons.holders;

public final class RemoteUserHolder {

	private static final ThreadLocal<String> value = new ThreadLocal<String>();

	private RemoteUserHolder() {
	}

	public static void set(String v) {
		value.set(v);
	}

	public static String get() {
		return value.get();
	}
}
