// Stand-in for the maker's software component metadata: a product and its deployed components.
package com.ralnoro.metadata.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoftwareComponent {
	private final String name;
	private final List<DeployedComponent> deployed = new ArrayList<DeployedComponent>();

	public SoftwareComponent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<DeployedComponent> getDeployedComponents() {
		return Collections.unmodifiableList(deployed);
	}

	/** Records a deployment of this component. */
	public void add(DeployedComponent dc) {
		deployed.add(dc);
		dc.descriptiveComponent = this;
	}
}
