// Stand-in for the maker's TCP/IP connection metadata: protocol, host, port and service path of a server. The port
// may be a ${property:default} placeholder, read when asked (services.information.Catalog.resolve).
package com.ralnoro.metadata.remote;

import com.ralnoro.services.information.Catalog;

public class TCPIPConnection {
	private final String protocol, host, port, service;

	public TCPIPConnection(String protocol, String host, String port, String service) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.service = service;
	}

	public String getCommunicationProtocol() {
		return protocol == null ? "http" : Catalog.resolve(protocol);
	}

	public String getHostName() {
		return Catalog.resolve(host);
	}

	public int getPort() {
		return port == null ? -1 : Integer.parseInt(Catalog.resolve(port).trim());
	}

	/** The path of the service, e.g. /services/WebServiceMaker. */
	public String getService() {
		return service == null ? "/" : Catalog.resolve(service);
	}
}
