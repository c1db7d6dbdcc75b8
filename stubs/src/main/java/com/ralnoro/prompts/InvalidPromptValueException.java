// Stand-in for the maker's exception for a prompt value that is missing or not valid for its prompt.
package com.ralnoro.prompts;

public class InvalidPromptValueException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String promptName;

	public InvalidPromptValueException(String promptName, String message) {
		super(message);
		this.promptName = promptName;
	}

	public String getPromptName() {
		return promptName;
	}
}
