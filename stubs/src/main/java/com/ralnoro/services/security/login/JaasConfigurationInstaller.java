// Stand-in for the host's JAAS set-up of the metadata server sign-in: installs the JAAS configuration file shipped
// with the web application (WEB-INF/jaas.conf, realm "CAS" -> OMILoginModule) as the JVM's JAAS Configuration, unless
// the system property java.security.auth.login.config already names one.
package com.ralnoro.services.security.login;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.URIParameter;

import javax.security.auth.login.Configuration;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

public class JaasConfigurationInstaller {

	private static final Logger LOG = Logger.getLogger(JaasConfigurationInstaller.class);

	private Resource configFile;

	public void setConfigFile(Resource configFile) {
		this.configFile = configFile;
	}

	public void init() throws IOException, GeneralSecurityException {
		if (System.getProperty("java.security.auth.login.config") != null) {
			LOG.info("JAAS configuration taken from java.security.auth.login.config");
			return;
		}
		Configuration.setConfiguration(Configuration.getInstance("JavaLoginConfig", new URIParameter(configFile.getURI())));
		LOG.info("JAAS configuration installed from " + configFile.getURI());
	}
}
