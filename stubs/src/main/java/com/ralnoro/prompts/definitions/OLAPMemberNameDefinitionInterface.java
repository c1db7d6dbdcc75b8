// Stand-in for the maker's OLAP member prompt (unique member names with labels).
package com.ralnoro.prompts.definitions;

public interface OLAPMemberNameDefinitionInterface extends PromptDefinitionInterface {
}
