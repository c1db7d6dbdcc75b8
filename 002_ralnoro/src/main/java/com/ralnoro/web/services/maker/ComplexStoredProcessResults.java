package com.ralnoro.web.services.maker;

import com.ralnoro.services.publish.ResultPackageInterface;
import com.ralnoro.web.services.DataTargetInterface;
import com.ralnoro.web.services.ExecutionBag;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Only getDataTargets creates an empty value on demand. The webout, resultPackage, outDataTables
 * and executionBag getters return null until set.
 */
public class ComplexStoredProcessResults extends SimpleStoredProcessResults {
	
	/**
	 * Map of DataTarget objects keyed by the dataTarget name.
	 */
	protected Map<String,DataTargetInterface> dataTargets;

	/**
	 * DataTarget object representing the _webout stream.
	 */
	protected DataTargetInterface webout;
	
	/**
	 * The result package object returned by the stored process.
	 */
	protected ResultPackageInterface resultPackage;
	
	/**
	 * Collection of TargetTable objects returned by the stored process.
	 */
	protected Collection<TargetTable> outDataTables;
	
	/**
	 * Execution bag associated with the stored process execution.
	 */
	protected ExecutionBag executionBag;
	
	/**
	 * @return the dataTargets
	 */
	public Map<String,DataTargetInterface> getDataTargets() {
		// Created on first access. The returned map is live, so puts through it are kept.
		if (this.dataTargets == null) {
			this.dataTargets = new HashMap<String,DataTargetInterface>();
		}
		return dataTargets;
	}

	/**
	 * @param dataTargets the dataTargets to set
	 */
	public void setDataTargets(Map<String,DataTargetInterface> dataTargets) {
		this.dataTargets = dataTargets;
	}

	/**
	 * @return the resultPackage
	 */
	public ResultPackageInterface getResultPackage() {
		return resultPackage;
	}

	/**
	 * @param resultPackage the resultPackage to set
	 */
	public void setResultPackage(ResultPackageInterface resultPackage) {
		this.resultPackage = resultPackage;
	}

	/**
	 * @return the webout
	 */
	public DataTargetInterface getWebout() {
		return webout;
	}

	/**
	 * @param webout the webout to set
	 */
	public void setWebout(DataTargetInterface webout) {
		this.webout = webout;
	}

	/**
	 * @return the outDataTables
	 */
	public Collection<TargetTable> getOutDataTables() {
		// This stays null until set, unlike the lazily created dataTargets.
		return outDataTables;
	}

	/**
	 * @param outDataTables the outDataTables to set
	 */
	public void setOutDataTables(Collection<TargetTable> outDataTables) {
		this.outDataTables = outDataTables;
	}
	
	/**
	 * @return the executionBag
	 */
	public ExecutionBag getExecutionBag()
	{
		return executionBag;
	}

	/**
	 * @param executionBag the executionBag to set
	 */
 	public void setExecutionBag(ExecutionBag executionBag) 
	{
 		this.executionBag = executionBag;
	}

}
