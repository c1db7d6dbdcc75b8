// Stand-in for the maker's headers of a stream written to the stored process server (e.g. content-type).
package com.ralnoro.io;

import java.io.IOException;

public interface OutputStreamHeaderInterface {

	void setHeader(String name, String value) throws IOException;
}
