package com.ralnoro.web.services.maker;

import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of one stored process, as needed to describe and run it as
 * an operation of a web service.
 */
public class SPMetadata {

	private String name;
	private String entityKey;
	private String desc;
	private String operationName;
	private String path;
	private boolean xmlaKeywordPresent;
	private boolean packageCapable;
	private boolean streamCapable;
	private boolean producesAttachments;
	private boolean consumesAttachments;
	private List<String> keywords = new ArrayList<String>();
	private List<ParameterMetadata> inputParameters = new ArrayList<ParameterMetadata>();
	private List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();
	private List<StreamMetadata> inputStreams = new ArrayList<StreamMetadata>();
	private List<StreamMetadata> outputStreams = new ArrayList<StreamMetadata>();
	private List<DataTable> inputTables = new ArrayList<DataTable>();
	private List<DataTable> outputTables = new ArrayList<DataTable>();

	public SPMetadata(String name) {
		this.name = name;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	/**
	 * @return the folder path of the stored process
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	public boolean isXMLAKeywordPresent() {
		return xmlaKeywordPresent;
	}

	public void setXMLAKeywordPresent(boolean xmlaKeywordPresent) {
		this.xmlaKeywordPresent = xmlaKeywordPresent;
	}

	public boolean isPackageCapable() {
		return packageCapable;
	}

	public void setPackageCapable(boolean packageCapable) {
		this.packageCapable = packageCapable;
	}

	public boolean isStreamCapable() {
		return streamCapable;
	}

	public void setStreamCapable(boolean streamCapable) {
		this.streamCapable = streamCapable;
	}

	public void setProducesAttachments(boolean producesAttachments) {
		this.producesAttachments = producesAttachments;
	}

	public void setConsumesAttachments(boolean consumesAttachments) {
		this.consumesAttachments = consumesAttachments;
	}

	public void addInputParameter(ParameterMetadata parameter) {
		inputParameters.add(parameter);
	}

	public List<ParameterMetadata> getInputParameters() {
		return inputParameters;
	}

	/**
	 * @return the input parameter of the prompt with the given name, or null
	 */
	public ParameterMetadata getParameter(String promptName) {
		for (ParameterMetadata parameter : inputParameters) {
			if (parameter.getPromptDefinition().getPromptName().equals(promptName)) {
				return parameter;
			}
		}
		return null;
	}

	/**
	 * @return the output parameters; the list may be reordered by callers
	 */
	public List<OutputParameter> getOutputParameters() {
		return outputParameters;
	}

	public void setOutputParameters(List<OutputParameter> outputParameters) {
		this.outputParameters = outputParameters == null ? new ArrayList<OutputParameter>() : new ArrayList<OutputParameter>(outputParameters);
	}

	public void addInputStream(StreamMetadata stream) {
		inputStreams.add(stream);
	}

	public List<StreamMetadata> getInputStreams() {
		return inputStreams;
	}

	public void addOutputStream(StreamMetadata stream) {
		outputStreams.add(stream);
	}

	public List<StreamMetadata> getOutputStreams() {
		return outputStreams;
	}

	public List<DataTable> getInputTables() {
		return inputTables;
	}

	public void setInputTables(List<DataTable> inputTables) {
		this.inputTables = inputTables == null ? new ArrayList<DataTable>() : inputTables;
	}

	public List<DataTable> getOutputTables() {
		return outputTables;
	}

	public void setOutputTables(List<DataTable> outputTables) {
		this.outputTables = outputTables == null ? new ArrayList<DataTable>() : outputTables;
	}
}
