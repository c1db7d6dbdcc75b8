// Stand-in for the maker's deployed component metadata (a deployed server, e.g. the web service maker) with its
// connections; entries come from "component" lines of the metadata catalog (services.information.Catalog).
package com.ralnoro.metadata.remote;

import java.util.Collections;
import java.util.List;

public class DeployedComponent {
	private final String name;
	private final List<Object> sourceConnections;
	SoftwareComponent descriptiveComponent;

	public DeployedComponent(String name, List<Object> sourceConnections) {
		this.name = name;
		this.sourceConnections = Collections.unmodifiableList(sourceConnections);
	}

	public String getName() {
		return name;
	}

	/** The connections through which it is reached (TCPIPConnection). */
	public List<Object> getSourceConnections() {
		return sourceConnections;
	}

	/** The software component it is a deployment of, or null. */
	public SoftwareComponent getDescriptiveComponent() {
		return descriptiveComponent;
	}
}
