// Stand-in for the maker's floating-point range prompt.
package com.ralnoro.prompts.definitions;

public interface DoubleRangeDefinitionInterface extends PromptDefinitionInterface {
	double getMinimum();

	double getMaximum();
}
