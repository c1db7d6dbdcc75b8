// Stand-in for the maker's value provider: the list of values a prompt offers.
package com.ralnoro.storage.valueprovider;

import java.util.Locale;

public interface ValueProviderInterface {
	/** A List of com.ralnoro.util.ValueItem. */
	Object getValues(Locale locale) throws ValueProviderException;
}
