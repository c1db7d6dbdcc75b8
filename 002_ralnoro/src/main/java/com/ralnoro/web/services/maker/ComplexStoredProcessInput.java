package com.ralnoro.web.services.maker;

import com.ralnoro.web.services.OutputStreamerInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds data sources and input/output tables. The getters create empty containers on first use, so
 * callers can add entries without null checks. Setting null just makes the next get create a new
 * empty container.
 */
public class ComplexStoredProcessInput extends SimpleStoredProcessInput {

	/**
	 * Map of data sources that will be available to stored process.
	 */
	protected Map<String, OutputStreamerInterface> dataSources;
	
	/**
	 * Collection of any input data tables to be sent to the stored processes running on the server.
	 */
	protected Collection<SourceTable> inputDataTables;
	
	/**
	 * Collection of any output data tables the stored process will return.
	 */
	protected Collection<TargetTable> outputDataTables;
	
	public Map<String, OutputStreamerInterface> getDataSources()
	{
		if (this.dataSources == null)
		{
			// The live map is returned, so entries added through it are kept on this object.
			this.dataSources = new HashMap<String, OutputStreamerInterface>(0);
		}
		return this.dataSources;
	}
	
	public void setDataSources(Map<String, OutputStreamerInterface> dataSources)
	{
		this.dataSources = dataSources;
	}
	
	public Collection<SourceTable> getInputDataTables() {
		if (this.inputDataTables == null) {
			this.inputDataTables = new ArrayList<SourceTable>();
		}
		return inputDataTables;
	}

	public void setInputDataTables(Collection<SourceTable> inputDataTables) {
		this.inputDataTables = inputDataTables;
	}
	
	public Collection<TargetTable> getOutputDataTables() {
		if (this.outputDataTables == null) {
			this.outputDataTables = new ArrayList<TargetTable>();
		}
		return this.outputDataTables;
	}
	
	public void setOutputDataTables(Collection<TargetTable> outputDataTables) {
		this.outputDataTables = outputDataTables;
	}
}
