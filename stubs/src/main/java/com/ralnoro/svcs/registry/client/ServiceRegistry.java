// Stand-in for the maker's service registry: keeps registered services in memory for the life of the server. It
// starts with the services of the configuration data file ("[service <name>]" sections with url=, description=,
// keywords= (comma list), dependents= (comma list of entity keys) and property.<key>= entries); reload() reads
// those again and keeps the services registered since.
package com.ralnoro.svcs.registry.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

import com.ralnoro.svcs.config.client.ConfigurationData;
import com.ralnoro.svcs.config.client.ConfigurationService;

public class ServiceRegistry implements SoapRegistryInterface, ServiceRegistryInterface, ServiceRegistrationInterface {

	private static final Logger LOG = Logger.getLogger(ServiceRegistry.class);

	private final Map<String, RegisteredService> services = new LinkedHashMap<String, RegisteredService>();
	private boolean loaded;

	public synchronized void reload() {
		for (ConfigurationData.Section s : ConfigurationData.read(ConfigurationData.DEFAULT)) {
			if (!"service".equals(s.kind))
				continue;
			RegisteredService rs = new RegisteredService(s.name, ConfigurationService.resolve(s.entries.getProperty("url")),
					s.entries.getProperty("description", s.name + " SOAP"), true, true, true);
			for (String k : StringUtils.commaDelimitedListToStringArray(s.entries.getProperty("keywords", "")))
				rs.addKeyword(k.trim());
			for (String d : StringUtils.commaDelimitedListToStringArray(s.entries.getProperty("dependents", "")))
				rs.addDependent(d.trim());
			for (String key : s.entries.stringPropertyNames())
				if (key.startsWith("property."))
					rs.addProperty(key.substring("property.".length()), ConfigurationService.resolve(s.entries.getProperty(key)));
			services.put(rs.getName(), rs);
		}
		loaded = true;
	}

	private void load() {
		if (!loaded)
			reload();
	}

	public synchronized RegisteredService getSoapService(String name) {
		load();
		return services.get(name);
	}

	public RegisteredService getService(String name) {
		return getSoapService(name);
	}

	public synchronized Map<String, RegisteredService> getSoapServices(List<ServiceFilterInterface> filters) {
		load();
		Map<String, RegisteredService> found = new LinkedHashMap<String, RegisteredService>();
		for (RegisteredService rs : services.values()) {
			boolean accepted = true;
			for (ServiceFilterInterface f : filters)
				accepted &= f.accept(rs);
			if (accepted)
				found.put(rs.getName(), rs);
		}
		return found;
	}

	public synchronized void register(RegisteredService service) {
		load();
		services.put(service.getName(), service);
		LOG.info("Registered service " + service);
	}

	public synchronized void unregister(RegisteredService service) {
		load();
		services.remove(service.getName());
		LOG.info("Unregistered service " + service.getName());
	}
}
