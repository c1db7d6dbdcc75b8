/*
 * Removes a named service: it reads the service name from the payload, normalizes it through
 * Helper, and looks it up in the SOAP registry. When the service is found, it is unregistered and
 * one matching WSDL cache entry is evicted. An unknown name is not treated as an error, and the
 * same empty response element comes back. A SecurityContextHelper built from the ConfigDAO
 * settings is created first and destroyed in finally. Failures are rethrown as WSException with a
 * fault string that includes the service name.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceRegistrationInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.MakerConstants;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.WsdlCache;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * This endpoint removes a web service from the registry. It does not remove
 * the stored processes associated with the service.
 */
public class RemoveWebServiceAxiomEndpoint extends AbstractAxiomEndpoint {
	private SoapRegistryInterface _soapRegistry;
	private ServiceRegistrationInterface _serviceRegistration;
	private PlatformServices _platformServices;
	private ConfigDAO _configDAO;
	/**
	 * Cache keyed by RequestInformation; an entry is evicted here when its service name matches
	 * the removed service.
	 */
	private WsdlCache _wsdlCache;

	private final static Logger LOG = Logger
			.getLogger(RemoveWebServiceAxiomEndpoint.class);
	private static final ResourceBundle rb = RBHelper
			.getBundle(RemoveWebServiceAxiomEndpoint.class);

	public PlatformServices getPlatformServices() {
		return _platformServices;
	}

	public void setPlatformServices(PlatformServices platformServices) {
		_platformServices = platformServices;
	}

	public void setSoapRegistry(SoapRegistryInterface soapRegistry) {
		this._soapRegistry = soapRegistry;
	}

	public void setServiceRegistration(
			ServiceRegistrationInterface serviceRegistration) {
		this._serviceRegistration = serviceRegistration;
	}

	public void setConfigDAO(ConfigDAO configDAO) {
		_configDAO = configDAO;
	}

	public void setWsdlCache(WsdlCache wsdlCache) {
		_wsdlCache = wsdlCache;
	}

	public OMElement invokeInternal(OMElement payloadElement) throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug("RemoveWebService enter.");
		}
		//
		// Retrieve the configuration information for maker
		//
		Properties configProps = _configDAO.getMetadataConfig();
		OMElement responseElement = null;
		// Declared outside the try so that the catch can put it in the fault string; it may still
		// be null or un-normalized if the failure came earlier.
		String serviceName = null;
		SecurityContextHelper securityContextHelper = null;
		try {
			//
			// start off by creating a security context helper.
			//
			securityContextHelper = new SecurityContextHelper(configProps,
					_platformServices, false);
			// Only the first child with the service-name tag is read; other children of the
			// payload are ignored.
			OMElement serviceNameElement = payloadElement
					.getFirstChildWithName(MakerConstants.SERVICENAME_TAG);
			//
			// check if we have a service name element
			//
			if (serviceNameElement != null) {
				// When the element is missing, serviceName stays null and is handed to the
				// validator as is.
				serviceName = serviceNameElement.getText();
			}
			//
			// normalize our service name.
			//
			serviceName = Helper.validateServiceName(serviceName);
			//
			// obtain the service from the registry, unregister it and drop
			// its cached WSDL.
			//
			RegisteredService rs = _soapRegistry.getSoapService(serviceName);
			// Unregistering and cache eviction happen only for a registered service; otherwise the
			// call falls through to the normal response.
			if (rs != null) {
				_serviceRegistration.unregister(rs);
				// The raw iterator's keys are cast to RequestInformation, the key type this
				// endpoint expects in the cache.
				Iterator keyIterator = _wsdlCache.keySet().iterator();
				while (keyIterator.hasNext()) {
					RequestInformation info = (RequestInformation) keyIterator
							.next();
					// Compares against the normalized name, so a cached entry must hold the same
					// normalized form to match.
					if (serviceName.equals(info.getServiceName())) {
						_wsdlCache.remove(info);
						// Stops right after the removal, so the iterator is never advanced once
						// the cache has changed, and at most one entry is evicted.
						break;
					}
				}
			}
			//
			// create the response element for returning the result.
			//
			OMFactory omFactory = payloadElement.getOMFactory();
			// The response has no child content; success is signalled by returning it without a
			// fault.
			responseElement = omFactory
					.createOMElement(MakerConstants.REMOVEWEBSERVICERESPONSE_TAG);
			responseElement.declareNamespace(
					"http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2",
					"n");

		} catch (Throwable t) {
			String exMsg = StringUtils.hasLength(t.getMessage()) ? t
					.getMessage() : t.toString();
			// A WSException keeps its error code and gets a fault string built from that code, the
			// service name and the message.
			if (t instanceof WSException) {
				WSException e = (WSException) t;
				String faultString = MessageFormat.format(rb
						.getString("RemoveWebServiceEndpoint.faultstring.ex.fmt.txt"),
						Util.getErrorCodeString(e), serviceName, exMsg);
				e.setFaultString(faultString);
				throw e;
			} else {
				// Other Throwables are wrapped with the original as the cause before the fault
				// string is formatted.
				WSException e = new WSException(
						rb.getString("RemoveWebServiceEndpoint.unchecked.ex.txt"),
						t);
				String faultString = MessageFormat.format(rb
						.getString("RemoveWebServiceEndpoint.faultstring.ex.fmt.txt"),
						Util.getErrorCodeString(e), serviceName, exMsg);
				e.setFaultString(faultString);
				throw e;
			}
		} finally {
			// Destroys the helper whether the removal succeeded or failed, skipping the call if
			// construction never finished.
			if (securityContextHelper != null) {
				securityContextHelper.destroy();
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("RemoveWebService exit.");
		}
		return responseElement;
	}
}
