package com.ralnoro.web.services.maker;

import java.util.HashMap;
import java.util.Map;

public class SimpleStoredProcessInput {

	/**
	 * Map of input parameter values keyed by the prompt name.
	 */
	protected Map<String, ParameterValue> inputParameters;

	public Map<String, ParameterValue> getInputParameters() {
		if (this.inputParameters == null) {
			this.inputParameters = new HashMap<String, ParameterValue>();
		}
		return this.inputParameters;
	}

	public void setInputParameters(Map<String, ParameterValue> inputParameters) {
		this.inputParameters = inputParameters;
	}
}
