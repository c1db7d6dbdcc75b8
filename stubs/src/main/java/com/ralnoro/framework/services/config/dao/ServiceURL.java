// Stand-in for the maker's discovered service URL: a service name and the servlet context URL that serves it.
package com.ralnoro.framework.services.config.dao;

public class ServiceURL {

	private String service;
	private String servletContext;

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getServletContext() {
		return servletContext;
	}

	public void setServletContext(String servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public String toString() {
		return service + " -> " + servletContext;
	}
}
