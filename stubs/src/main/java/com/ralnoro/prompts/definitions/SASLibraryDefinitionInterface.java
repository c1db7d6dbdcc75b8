// Stand-in for the maker's library prompt (a library path).
package com.ralnoro.prompts.definitions;

public interface SASLibraryDefinitionInterface extends PromptDefinitionInterface {
}
