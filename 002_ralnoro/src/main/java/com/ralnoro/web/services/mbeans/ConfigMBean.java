/*
 * Exposes two JMX operations: one reloads configuration data through the injected DAO, and one
 * refreshes the anonymous context that the platform services hold. Both collaborators arrive
 * through setters, so both must be set before either operation is called.
 */
package com.ralnoro.web.services.mbeans;

import com.ralnoro.web.services.AnonymousContext;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.dao.ConfigDAO;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "Acme BI Web Services configuration management bean.")
public class ConfigMBean {
	private ConfigDAO _dao;
	private PlatformServices _platformServices;
	
	public void setDao(ConfigDAO dao)               { _dao = dao; }
    public void setPlatformServices(PlatformServices platformServices){ _platformServices = platformServices; }
	
	@ManagedOperation(description = "Reload configuration data.")
	public void reload() {
	  _dao.reload();
	}
	
    @ManagedOperation(description = "Refresh the anonymous context by overwriting cached data.")
    public void refreshAnonymousContext() {
      AnonymousContext anonCtx = _platformServices.getAnonymousContext();
      // The null check means the operation does nothing when no anonymous context is available.
      if (anonCtx != null) anonCtx.refresh();
    }
}
