// Stand-in for the maker's date, time or timestamp prompt.
package com.ralnoro.prompts.definitions;

import com.ralnoro.util.DateTypes;
import java.util.Date;

public interface DateDefinitionInterface extends PromptDefinitionInterface {
	Date getMinimum();

	Date getMaximum();

	DateTypes getDateType();
}
