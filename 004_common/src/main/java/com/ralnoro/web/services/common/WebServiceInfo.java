/*
 * Holds the settings for one web service to publish: the chosen stored processes, the service
 * name, namespace and URLs, a keyword list model, three flags and the user's context. The
 * constructor fills the stored processes, namespace, user context and an empty keyword model.
 * Every other member is a plain getter or setter, so whatever reads the object sees the values
 * last set, with no checks or derived state.
 */
package com.ralnoro.web.services.common;

import com.ralnoro.services.user.UserContextInterface;

import javax.swing.DefaultListModel;

public class WebServiceInfo {

	/**
	 * Holds the array passed to the constructor or setter by reference, so later changes to that
	 * array show up here.
	 */
	private String[] StoredProcesses;
	private String DeployedWebServiceName;
	private String DeployedWebServiceUrl;
	private String DeployedWebServiceNamespace;
	/**
	 * Not set by the constructor, so it stays null until setWebServiceMakerUrl runs.
	 */
	private String WebServiceMakerUrl;
	/**
	 * The constructor always starts this as a new empty model, so it is non-null unless
	 * setKeywordListModel is given null.
	 */
	private DefaultListModel keywordListModel;
	
	/* Whether or not to overwrite an existing web service if it already exists */
	private boolean overwriteExisting = false;
	
	/* Whether or not to publish web service metadata */
	private boolean publishMetadata = true;
	
	/* Whether or not to use the default login information of the user */
	private boolean useDefaultCredentials;
	
	/* The metadata fully-qualified identifier of the web service */
	private String oldFQID;
	
	private UserContextInterface userContext;
	
	/**
	 * Starts with overwrite off, metadata publishing on and default credentials off; the name,
	 * both URLs and the old identifier stay null until their setters run.
	 */
	public WebServiceInfo(String[] selectedStoredProcesses, String publishNamespace, UserContextInterface currentUserContext){
		overwriteExisting = false;
		this.setDeployedWebServiceNamespace(publishNamespace);
		this.setKeywordListModel(new DefaultListModel());
		this.StoredProcesses = selectedStoredProcesses;
		this.userContext = currentUserContext;
	}
	public String getDeployedWebServiceName() {
		return DeployedWebServiceName;
	}
	public void setDeployedWebServiceName(String deployedWebServiceName) {
		DeployedWebServiceName = deployedWebServiceName;
	}
	/**
	 * Returns the held array itself, so a caller's edits to it change this object's stored
	 * processes.
	 */
	public String[] getStoredProcesses() {
		return StoredProcesses;
	}
	public void setStoredProcesses(String[] storedProcesses) {
		StoredProcesses = storedProcesses;
	}
	public String getDeployedWebServiceUrl() {
		return DeployedWebServiceUrl;
	}
	public void setDeployedWebServiceUrl(String deployedWebServiceUrl) {
		DeployedWebServiceUrl = deployedWebServiceUrl;
	}
	public String getWebServiceMakerUrl() {
		return WebServiceMakerUrl;
	}
	public void setWebServiceMakerUrl(String webServiceMakerUrl){
		WebServiceMakerUrl = webServiceMakerUrl;
	}
	public void setKeywordListModel(DefaultListModel listModel){
		keywordListModel = listModel;
	}
	public DefaultListModel getKeywordListModel(){
		return keywordListModel;
	}
	public void setDeployedWebServiceNamespace(String deployedWebServiceNamespace) {
		DeployedWebServiceNamespace = deployedWebServiceNamespace;
	}
	public String getDeployedWebServiceNamespace() {
		return DeployedWebServiceNamespace;
	}
	public boolean isOverwriteExisting(){
		return overwriteExisting;
	}
	public void setOverwriteExisting(boolean value){
		overwriteExisting = value;
	}
	public boolean isPublishMetadata(){
		return publishMetadata;
	}
	public void setPublishMetadata(boolean value){
		publishMetadata = value;
	}
	public UserContextInterface getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContextInterface userContext) {
		this.userContext = userContext;
	}
	public boolean isUseDefaultCredentials() {
		return useDefaultCredentials;
	}
	public void setUseDefaultCredentials(boolean useDefaultCredentials) {
		this.useDefaultCredentials = useDefaultCredentials;
	}
	public String getOldFQID() {
		return oldFQID;
	}
	public void setOldFQID(String oldFQID) {
		this.oldFQID = oldFQID;
	}
}
