// Stand-in for the maker's colour prompt (values are java.awt.Color).
package com.ralnoro.prompts.definitions;

public interface ColorDefinitionInterface extends PromptDefinitionInterface {
}
