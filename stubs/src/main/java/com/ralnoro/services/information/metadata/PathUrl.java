// Stand-in for the maker's metadata path URL: SBIP://SERVER/folder/name(Type).
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.information.ServerInterface;

public class PathUrl {
	/** Name of the (one) local metadata server in path URLs. */
	public static final String SERVER = "METASERVER";
	private final String server;
	private final String path;
	private final String type;

	/** Parses SBIP://SERVER/path(Type); the type part is optional. */
	public PathUrl(String url) {
		if (url == null || !url.regionMatches(true, 0, "SBIP://", 0, 7))
			throw new IllegalArgumentException("Not a path URL: " + url);
		String rest = url.substring(7);
		int slash = rest.indexOf('/');
		server = slash < 0 ? rest : rest.substring(0, slash);
		String p = slash < 0 ? "/" : rest.substring(slash);
		String t = null;
		if (p.endsWith(")") && p.lastIndexOf('(') > 0) {
			t = p.substring(p.lastIndexOf('(') + 1, p.length() - 1);
			p = p.substring(0, p.lastIndexOf('('));
		}
		path = p;
		type = t;
	}

	/** A path URL on the given server for an absolute path "/folder/name(Type)" (the leading "/" may be left out). */
	public static PathUrl newPathUrlFromAbsolutePath(ServerInterface server, String absolutePath) {
		if (absolutePath == null)
			throw new IllegalArgumentException("No path");
		return new PathUrl("SBIP://" + SERVER + (absolutePath.startsWith("/") ? "" : "/") + absolutePath);
	}

	public String getServer() {
		return server;
	}

	/** The path without server and type, e.g. /Shared Data/Samples/Hello. */
	public String getPath() {
		return path;
	}

	/** The type, e.g. StoredProcess, or null. */
	public String getType() {
		return type;
	}

	/** The path as shown to users: the path without server and type. */
	public String getDisplayPath() {
		return path;
	}

	@Override
	public String toString() {
		return "SBIP://" + server + path + (type == null ? "" : "(" + type + ")");
	}
}
