package com.ralnoro.web.services;

/**
 * Constants shared by the web services.
 */
public class Constants {

	/**
	 * SimpleDateFormat patterns of the timestamps (xs:dateTime and xs:date
	 * values) the services accept, tried in order by Util.parseTimestamp.
	 * The longer patterns come first because a pattern matching only the
	 * start of a value would otherwise win.
	 */
	public static final String[] TIMESTAMP_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd"
	};
}
