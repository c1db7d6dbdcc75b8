// Stand-in for the maker's integer prompt.
package com.ralnoro.prompts.definitions;

public interface IntegerDefinitionInterface extends PromptDefinitionInterface {
	int getMinimum();

	int getMaximum();
}
