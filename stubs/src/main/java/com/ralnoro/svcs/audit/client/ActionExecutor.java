// Stand-in for the maker's audit record field naming the component that performed the action.
package com.ralnoro.svcs.audit.client;

public class ActionExecutor {

	private String executorName;

	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}

	public String getExecutorName() {
		return executorName;
	}
}
