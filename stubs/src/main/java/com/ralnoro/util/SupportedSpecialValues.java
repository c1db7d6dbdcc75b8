// Stand-in for the maker's description of the special values (missing values) a prompt accepts.
package com.ralnoro.util;

public class SupportedSpecialValues {

	private final boolean missingValuesSupported;

	public SupportedSpecialValues(boolean missingValuesSupported) {
		this.missingValuesSupported = missingValuesSupported;
	}

	public boolean isMissingValuesSupported() {
		return missingValuesSupported;
	}
}
