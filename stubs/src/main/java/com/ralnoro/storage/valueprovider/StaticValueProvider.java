// Stand-in for the maker's static value provider: a fixed list of values given in the prompt's metadata.
package com.ralnoro.storage.valueprovider;

import com.ralnoro.util.ValueItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StaticValueProvider implements ValueProviderInterface {
	private final List<ValueItem> items;

	public StaticValueProvider(List<ValueItem> items) {
		this.items = Collections.unmodifiableList(new ArrayList<ValueItem>(items));
	}

	public Object getValues(Locale locale) {
		return items;
	}

	/** True if one of the values has the given text form. */
	public boolean contains(Object value) {
		for (ValueItem item : items)
			if (String.valueOf(item.getValue()).equals(String.valueOf(value)))
				return true;
		return false;
	}
}
