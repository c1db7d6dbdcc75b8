// Stand-in for the maker's data source column prompt (a table path and a column name per value).
package com.ralnoro.prompts.definitions;

public interface DataSourceColumnDefinitionInterface extends PromptDefinitionInterface {
}
