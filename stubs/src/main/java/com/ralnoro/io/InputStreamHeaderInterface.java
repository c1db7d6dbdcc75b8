// Stand-in for the maker's headers of a stream read from the stored process server (e.g. content-type).
package com.ralnoro.io;

import java.util.Map;

public interface InputStreamHeaderInterface {

	Map<String, String> getHeaders();
}
