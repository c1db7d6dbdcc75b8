// Stand-in for the maker's prompt definition: name, visibility, default, bounds and value list of one prompt.
package com.ralnoro.prompts.definitions;

import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.SupportedSpecialValues;
import java.util.Locale;

public interface PromptDefinitionInterface {
	/** Selection type of a prompt that takes one value. */
	int SINGLE_SELECTION = 300;
	/** Selection type of a prompt that takes a list of values. */
	int MULTIPLE_SELECTION = 301;

	String getPromptName();

	String getPromptDescription(Locale locale);

	boolean isHidden();

	boolean isFixed();

	boolean isRequired();

	boolean isDefaultValueSet();

	Object getDefaultValue();

	/** SINGLE_SELECTION or MULTIPLE_SELECTION. */
	int getSelectionType();

	int getMinimumValueCount();

	/** Integer.MAX_VALUE when unbounded. */
	int getMaximumValueCount();

	SupportedSpecialValues getSupportedSpecialValues();

	/** The static list of values, or null. */
	ValueProviderInterface getValueProvider();

	/** False if only the values of the value provider are accepted. */
	boolean isAllowUserValues();
}
