// Stand-in for the maker's holder of the client application name: per thread (set) and for the whole web
// application (the base name).
package com.ralnoro.framework.commons.holders;

public final class ClientApplicationNameHolder {

	private static final ThreadLocal<String> current = new ThreadLocal<String>();
	private static volatile String baseApplicationName;

	private ClientApplicationNameHolder() {
	}

	public static void set(String name) {
		current.set(name);
	}

	public static String get() {
		String name = current.get();
		return name != null ? name : baseApplicationName;
	}

	public static void setBaseApplicationName(String name) {
		baseApplicationName = name;
	}

	public static String getBaseApplicationName() {
		return baseApplicationName;
	}
}
