// Stand-in for the maker's file prompt (a file location).
package com.ralnoro.prompts.definitions;

public interface FileSelectionInterface extends PromptDefinitionInterface {
}
