// Stand-in for the maker's text range prompt (a lower and an upper text).
package com.ralnoro.prompts.definitions;

public interface StringRangeDefinitionInterface extends PromptDefinitionInterface {
	int getMinimumLength();

	int getMaximumLength();
}
