// Stand-in for the maker's data source prompt (paths of tables).
package com.ralnoro.prompts.definitions;

public interface DataSourceDefinitionInterface extends PromptDefinitionInterface {
}
