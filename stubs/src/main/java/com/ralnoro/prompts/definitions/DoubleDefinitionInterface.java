// Stand-in for the maker's floating-point prompt.
package com.ralnoro.prompts.definitions;

public interface DoubleDefinitionInterface extends PromptDefinitionInterface {
	double getMinimum();

	double getMaximum();
}
