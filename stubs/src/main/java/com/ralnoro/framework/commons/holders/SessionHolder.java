// Stand-in for the maker's thread-local holder of the maker's session id.
package com.ralnoro.framework.commons.holders;

public final class SessionHolder {

	private static final ThreadLocal<String> value = new ThreadLocal<String>();

	private SessionHolder() {
	}

	public static void set(String v) {
		value.set(v);
	}

	public static String get() {
		return value.get();
	}
}
