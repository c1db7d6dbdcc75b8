// Stand-in for the maker's date, time or timestamp range prompt.
package com.ralnoro.prompts.definitions;

import com.ralnoro.util.DateTypes;

public interface DateRangeDefinitionInterface extends PromptDefinitionInterface {
	DateTypes getDateType();
}
