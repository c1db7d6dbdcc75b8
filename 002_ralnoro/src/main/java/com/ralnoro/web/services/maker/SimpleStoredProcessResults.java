package com.ralnoro.web.services.maker;

import java.util.HashMap;
import java.util.Map;

public class SimpleStoredProcessResults {

	/**
	 * Map of output parameter values keyed by the output parameter name.
	 */
	protected Map<String, String> outputParameters;

	public Map<String, String> getOutputParameters() {
		if (this.outputParameters == null) {
			this.outputParameters = new HashMap<String, String>();
		}
		return this.outputParameters;
	}

	public void setOutputParameters(Map<String, String> outputParameters) {
		this.outputParameters = outputParameters;
	}
}
