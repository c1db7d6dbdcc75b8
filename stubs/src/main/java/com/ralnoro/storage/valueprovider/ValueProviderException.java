// Stand-in for the maker's exception of a value provider that cannot give its values.
package com.ralnoro.storage.valueprovider;

public class ValueProviderException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValueProviderException(String message) {
		super(message);
	}
}
