/*
 * Answers a list request by asking the SOAP registry for the registered services that carry the
 * two maker keywords, and returns their names inside a response element with one result child.
 * Configuration from the ConfigDAO feeds a SecurityContextHelper that lives only for the call and
 * is destroyed in the finally block. The registry, platform services and ConfigDAO must all be
 * injected before invokeInternal runs, because it uses them directly. Any failure leaves as a
 * WSException that carries a formatted fault string.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.svcs.registry.client.KeywordServiceFilter;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceFilterInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.MakerConstants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMText;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * This endpoint lists all the BI Web Services web services that can be invoked
 * using this server. Services are queried from the registry using the keyword
 * filters "BIWS4J" and "WIP".
 */
public class ListWebServicesAxiomEndpoint extends AbstractAxiomEndpoint {
	/**
	 * Queried once per call with both keyword filters.
	 */
	private SoapRegistryInterface _soapRegistry;
	private PlatformServices _platformServices;
	private ConfigDAO _configDAO;

	private final static Logger LOG = Logger
			.getLogger(ListWebServicesAxiomEndpoint.class);
	private static final ResourceBundle rb = RBHelper
			.getBundle(ListWebServicesAxiomEndpoint.class);

	public PlatformServices getPlatformServices() {
		return _platformServices;
	}

	public void setPlatformServices(PlatformServices platformServices) {
		_platformServices = platformServices;
	}

	public void setSoapRegistry(SoapRegistryInterface soapRegistry) {
		this._soapRegistry = soapRegistry;
	}

	public void setConfigDAO(ConfigDAO configDAO) {
		_configDAO = configDAO;
	}

	public OMElement invokeInternal(OMElement payloadElement) throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug("ListWebServices enter.");
		}
		//
		// Retrieve the configuration information for maker
		//
		Properties configProps = _configDAO.getMetadataConfig();
		// Stays null only when an exception is thrown, and the catch always rethrows, so the final
		// return only sees a built element.
		OMElement responseElement = null;
		// Declared outside the try so the finally block can reach it; it is still null if the
		// constructor throws.
		SecurityContextHelper securityContextHelper = null;
		try {
			securityContextHelper = new SecurityContextHelper(configProps,
					_platformServices, false);
			OMFactory omFactory = payloadElement.getOMFactory();
			responseElement = omFactory
					.createOMElement(MakerConstants.LISTWEBSERVICESRESPONSE_TAG);
			// Binds the prefix "n" to the maker namespace on the response element.
			responseElement.declareNamespace(
					"http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2",
					"n");

			OMElement resultElement = omFactory
					.createOMElement(MakerConstants.LISTWEBSERVICESRESULT_TAG);
			responseElement.addChild(resultElement);
			//
			// Add the filters used for querying
			//
			KeywordServiceFilter biwsFilter = new KeywordServiceFilter();
			biwsFilter.addKeyword("BIWS4J");
			KeywordServiceFilter wipFilter = new KeywordServiceFilter();
			wipFilter.addKeyword("WIP");
			// Both filters go to the registry in a single call, and the registry client decides
			// how they combine.
			List<ServiceFilterInterface> filters = new ArrayList<ServiceFilterInterface>(
					2);
			filters.add(biwsFilter);
			filters.add(wipFilter);
			//
			// get soap services that match the criteria
			//
			Map<String, RegisteredService> services = _soapRegistry
					.getSoapServices(filters);
			// Each registered service adds one string element whose text is its name; an empty map
			// leaves the result element with no children.
			for (RegisteredService rs : services.values()) {
				OMElement stringElement = omFactory
						.createOMElement(MakerConstants.STRING_TAG);
				OMText serviceName = omFactory.createOMText(rs.getName());
				stringElement.addChild(serviceName);
				resultElement.addChild(stringElement);
			}
		} catch (Throwable t) {
			// Uses toString when the message is null or empty, so the fault text is never blank.
			String exMsg = StringUtils.hasLength(t.getMessage()) ? t
					.getMessage() : t.toString();
			// An existing WSException keeps its own error code; only its fault string is filled in
			// before it is rethrown.
			if (t instanceof WSException) {
				WSException e = (WSException) t;
				String faultString = MessageFormat.format(rb
						.getString("ListWebServicesEndpoint.faultstring.ex.fmt.txt"),
						Util.getErrorCodeString(e), exMsg);

				e.setFaultString(faultString);
				throw e;
			} else {
				// Any other Throwable is wrapped with the original as its cause, so the fault
				// still traces back to it.
				WSException e = new WSException(
						rb.getString("ListWebServicesEndpoint.unchecked.ex.txt"),
						t);
				String faultString = MessageFormat.format(rb
						.getString("ListWebServicesEndpoint.faultstring.ex.fmt.txt"),
						Util.getErrorCodeString(e), exMsg);
				e.setFaultString(faultString);
				throw e;
			}
		} finally {
			// Runs on success and on failure alike, but only if the helper was actually built.
			if (securityContextHelper != null) {
				securityContextHelper.destroy();
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("ListWebServices exit.");
		}
		return responseElement;
	}
}
