package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.web.services.maker.SPMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A registered (generated) web service: its stored processes, target
 * namespace and keywords.
 */
public class GeneratedService implements GeneratedServiceInterface {

	private String serviceName;
	private String targetNamespace;
	private List<SPMetadata> storedProcesses;
	private List<String> keywords;

	public GeneratedService(String serviceName, String targetNamespace, List<SPMetadata> storedProcesses, List<String> keywords) {
		this.serviceName = serviceName;
		this.targetNamespace = targetNamespace;
		this.storedProcesses = storedProcesses == null ? new ArrayList<SPMetadata>() : storedProcesses;
		this.keywords = keywords == null ? new ArrayList<String>() : keywords;
	}

	public String getServiceName() {
		return serviceName;
	}

	public List<SPMetadata> getStoredProcesses() {
		return storedProcesses;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public List<String> getKeywords() {
		return keywords;
	}
}
