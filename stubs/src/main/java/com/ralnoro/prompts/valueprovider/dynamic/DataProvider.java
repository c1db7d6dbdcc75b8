// Stand-in for the maker's dynamic data provider bound to a user: here it resolves data-source, library and column
// references by their metadata path (an absolute path "/..." of the catalog's folders).
package com.ralnoro.prompts.valueprovider.dynamic;

import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.services.user.UserContextInterface;

public class DataProvider implements DataProviderInterface {
	private final UserContextInterface user;
	private volatile boolean closed;

	public DataProvider(UserContextInterface user) {
		this.user = user;
	}

	public UserContextInterface getUserContext() {
		return user;
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
