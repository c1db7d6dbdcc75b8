// Stand-in for the maker's data provider: the source of dynamic prompt values (data sources, libraries, columns).
package com.ralnoro.prompts;

public interface DataProviderInterface {
	/** Releases the provider; it cannot be used afterwards. */
	void close();

	/** True once close() was called. */
	boolean isClosed();
}
