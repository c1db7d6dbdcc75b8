// Stand-in for the maker's integer range prompt.
package com.ralnoro.prompts.definitions;

public interface IntegerRangeDefinitionInterface extends PromptDefinitionInterface {
	int getMinimum();

	int getMaximum();
}
