// Stand-in for the maker's text prompt.
package com.ralnoro.prompts.definitions;

public interface TextDefinitionInterface extends PromptDefinitionInterface {
	int getMinimumLength();

	int getMaximumLength();

	boolean isAllowMultipleLines();
}
