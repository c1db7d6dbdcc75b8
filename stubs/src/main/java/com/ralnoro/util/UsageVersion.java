// Stand-in for the maker's stored process usage version (e.g. "9.2"), compared by value.
package com.ralnoro.util;

public final class UsageVersion {

	private final String version;

	public UsageVersion(String version) {
		this.version = version;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UsageVersion && ((UsageVersion) o).version.equals(version);
	}

	@Override
	public int hashCode() {
		return version.hashCode();
	}

	@Override
	public String toString() {
		return version;
	}
}
