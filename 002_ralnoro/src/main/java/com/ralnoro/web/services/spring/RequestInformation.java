package com.ralnoro.web.services.spring;

import java.util.Set;

/**
 * A class used by {@link Utilities} to describe common information about a WSDL request; can be used
 * as the Key object in the cache.
 *
 */
public class RequestInformation {

	/** Hold the name of the service for a request */
	private String serviceName;
	
	/** Hold the set of stored process paths the service would contain; will be null for pre-generated services */
	private Set<String> storedProcesses;
	
	/** Hold the full URI for the request */
	private String uri;
	
	/** Hold whether this request is asking for a WSDL definition */
	private boolean wsdlRequest = false;

	/* (non-Javadoc)
	 * 
	 * Will return true if both objects are of the right type, their serviceName fields are equal
	 * and their storedProcesses fields are either both null or equal.
	 */
	public boolean equals(Object obj) {
		// Only serviceName and storedProcesses take part. Requests differing only in uri or
		// wsdlRequest map to the same cache entry.
		if (!(obj instanceof RequestInformation)) return false;
		RequestInformation req = (RequestInformation)obj;
		if (storedProcesses == null) {
			if (req.storedProcesses == null) {
				// serviceName must be set before equals or hashCode is called, otherwise a
				// NullPointerException results.
				return serviceName.equals(req.serviceName);
			} else {
				return false;
			}
		} else {
			return serviceName.equals(req.serviceName) && storedProcesses.equals(req.storedProcesses);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * Returns the sum of the hashCodes for service name and stored processes (or 0 if storedProcesses == null)
	 */
	public int hashCode() {
		// Consistent with equals. A null storedProcesses adds 0, so a generated-service key hashes
		// to serviceName.hashCode() alone.
		return serviceName.hashCode() + (storedProcesses != null ? storedProcesses.hashCode() : 0);
	}
	
	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param storedProcesses the storedProcesses to set
	 */
	public void setStoredProcesses(Set<String> storedProcesses) {
		// The set is stored as given. Changing it after this object is used as a cache key changes
		// its hash and strands the entry.
		this.storedProcesses = storedProcesses;
	}

	/**
	 * @return the storedProcesses
	 */
	public Set<String> getStoredProcesses() {
		return storedProcesses;
	}

	/**
	 * @param uri the uri to set
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @param wsdlRequest the wsdlRequest to set
	 */
	public void setWsdlRequest(boolean wsdlRequest) {
		this.wsdlRequest = wsdlRequest;
	}

	/**
	 * @return the wsdlRequest
	 */
	public boolean isWsdlRequest() {
		return wsdlRequest;
	}
}
