package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.services.session.SessionContextInterface;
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
import com.ralnoro.web.services.maker.SPMetadata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMText;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * This endpoint adds a specified set of stored processes to the server and
 * creates a SAS Web Services for Java service called <serviceName> that will
 * execute the stored processes.
 * <p>
 * The input parameter for the makeService endpoint takes a SOAP element (array
 * of strings) listing all the stored processes that must be added to the
 * server. The input parameter also includes a unique service name, an optional
 * target namespace and optional keywords.
 * <p>
 * The endpoint checks that the <serviceName> is not already registered. Then
 * it retrieves the metadata of all the specified stored processes and
 * registers the service with them as dependents.
 * <p>
 * If the service was previously registered in Platform server, and you would
 * like to deploy them locally without republishing, you can specify the
 * PublishMetadata field to be false.
 */
public class MakeWebServiceAxiomEndpoint extends AbstractAxiomEndpoint {
	private SoapRegistryInterface _soapRegistry;
	private ServiceRegistrationInterface _serviceRegistration;
	private PlatformServices _platformServices;
	private ConfigDAO _configDAO;

	private final static Logger LOG = Logger
			.getLogger(MakeWebServiceAxiomEndpoint.class);

	private static ResourceBundle rb = RBHelper
			.getBundle(MakeWebServiceAxiomEndpoint.class);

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

	/**
	 * Reads the service name, stored process paths, optional namespace, keywords and publish flag
	 * from the payload. It registers the service unless publishing is turned off, then returns the
	 * service URL. Children with other names are ignored.
	 */
	public OMElement invokeInternal(OMElement payloadElement) throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug("MakeWebService enter.");
		}
		//
		// Retrieve the configuration information for maker
		//
		Properties configProps = _configDAO.getMetadataConfig();
		//
		// default the publishMetadata flag so that we register everything.
		//
		boolean publishMetadata = true;
		OMElement responseElement = null;
		String serviceName = null;
		SecurityContextHelper securityContextHelper = null;
		try {
			//
			// start off by creating a security context helper so we can
			// retrieve stored processes.
			//
			securityContextHelper = new SecurityContextHelper(configProps,
					_platformServices, false);
			SessionContextInterface localSessionContext = securityContextHelper
					.getSessionContext();
			//
			// Use the default for a string array. Also initialize a default
			// service namespace and keywords.
			//
			String[] storedProcessPaths = new String[0];
			String serviceNamespace = null;
			String[] keywords = new String[0];
			//
			// get all the inputs from the input element
			//
			Iterator<?> childIter = payloadElement.getChildElements();
			while (childIter.hasNext()) {
				OMElement childElement = (OMElement) childIter.next();
				QName childQName = childElement.getQName();
				//
				// for each element type, check if it is the element we are
				// looking for and setup the given input parameters.
				//
				if (childQName
						.equals(MakerConstants.STOREDPROCESSPATHS_TAG)) {
					List<String> pathList = new ArrayList<String>();
					Iterator<?> pathIter = childElement.getChildElements();
					while (pathIter.hasNext()) {
						OMElement pathElement = (OMElement) pathIter.next();
						pathList.add(pathElement.getText());
					}
					storedProcessPaths = pathList.toArray(storedProcessPaths);
				} else if (childQName.equals(MakerConstants.SERVICENAME_TAG)) {
					serviceName = childElement.getText();
				} else if (childQName.equals(MakerConstants.SERVICENAMESPACE_TAG)) {
					serviceNamespace = childElement.getText();
				} else if (childQName.equals(MakerConstants.KEYWORDS_TAG)) {
					List<String> keywordList = new ArrayList<String>();
					Iterator<?> keywordIter = childElement.getChildElements();
					while (keywordIter.hasNext()) {
						OMElement keywordElement = (OMElement) keywordIter
								.next();
						//
						// get all the non-empty keywords for this service.
						//
						if (keywordElement.getText().length() != 0) {
							keywordList.add(keywordElement.getText());
						}
					}
					keywords = keywordList.toArray(keywords);
				} else if (childQName
						.equals(MakerConstants.PUBLISHMETADATA_TAG)) {
					// An empty flag keeps the default of publishing. "1" counts as true, and
					// anything other than that or a case-insensitive "true" turns publishing off.
					if (childElement.getText().length() != 0) {
						String sPublishMetadata = childElement.getText();

						if (sPublishMetadata.equals("1"))
							sPublishMetadata = "true";
						publishMetadata = Boolean.parseBoolean(sPublishMetadata);
					}
				}
			}
			//
			// normalize the service name and namespace.
			//
			serviceName = Helper.validateServiceName(serviceName);
			serviceNamespace = Helper.validateServiceNamespace(serviceNamespace);
			//
			// calculate the service url based on the service name
			//
			String serviceURL = Helper.getServiceURL(serviceName);
			// With publishing off, no registry check or registration happens, and the endpoint
			// only answers with the URL.
			if (publishMetadata) {
				//
				// make sure the service name isn't already published.
				//
				RegisteredService rs = _soapRegistry.getSoapService(serviceName);
				// A name that is already registered is rejected as a client fault with error code
				// 2000.
				if (rs != null) {
					WSException e = new WSException(
							MessageFormat
									.format(rb
											.getString("MakeWebServiceEndpoint.service.already.registered.ex.fmt.txt"),
											serviceName));
					e.setErrorCode(2000);
					e.setClientFault(true);
					throw e;
				}
				//
				// retrieve metadata for all stored processes we are
				// publishing.
				//
				List<SPMetadata> spList = Helper.processMetadata(
						localSessionContext, storedProcessPaths, false);
				// The same client fault and code are raised when no stored process metadata comes
				// back.
				if (spList.isEmpty()) {
					//
					// without any stored processes, there is nothing to do.
					//
					WSException e = new WSException(
							rb.getString("MakeWebServiceEndpoint.no.stps.ex.txt"));
					e.setErrorCode(2000);
					e.setClientFault(true);
					throw e;
				}
				rs = new RegisteredService(serviceName, serviceURL,
						serviceName + " SOAP", true, true, true);
				// These two keywords are what ListWebServicesAxiomEndpoint filters on, so dropping
				// them would hide the service from that listing. Caller keywords are added after
				// them.
				rs.addKeyword("BIWS4J");
				rs.addKeyword("WIP");
				for (String keyword : keywords) {
					rs.addKeyword(keyword);
				}
				// Each stored process is recorded as a dependent by its entity key.
				for (SPMetadata spMetadata : spList) {
					rs.addDependent(spMetadata.getEntityKey());
				}
				String targetNamespace = serviceNamespace;
				// A missing or empty namespace falls back to one derived from the service name and
				// the BaseNamespace config property, or from a default base when that property is
				// unset.
				if (targetNamespace == null || targetNamespace.length() == 0) {
					String namespace_base = configProps.getProperty(
							"BaseNamespace", "http://tempuri.org");
					targetNamespace = Helper.getTargetNamespaceFromBase(
							namespace_base, serviceName);
				}
				rs.addProperty("Namespace", targetNamespace);
				rs.setApplicationName("BI Web Services for Java 9.4");
				//
				// register metadata for the service.
				//
				_serviceRegistration.register(rs);
			}
			//
			// construct response element.
			//
			OMFactory omFactory = payloadElement.getOMFactory();
			responseElement = omFactory
					.createOMElement(MakerConstants.MAKEWEBSERVICERESPONSE_TAG);
			responseElement.declareNamespace(
					"http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2",
					"n");

			OMElement resultElement = omFactory
					.createOMElement(MakerConstants.MAKEWEBSERVICERESULT_TAG);
			responseElement.addChild(resultElement);
			OMText serviceURLText = omFactory.createOMText(serviceURL);
			resultElement.addChild(serviceURLText);
		} catch (Throwable t) {
			// serviceName is still null here if the failure came before the payload was read, and
			// that null goes into the fault string.
			String exMsg = StringUtils.hasLength(t.getMessage()) ? t
					.getMessage() : t.toString();
			if (t instanceof WSException) {
				WSException e = (WSException) t;
				String faultString = MessageFormat.format(rb
						.getString("MakeWebServiceEndpoint.faultstring.ex.fmt.txt"),
						Util.getErrorCodeString(e), serviceName, exMsg);
				e.setFaultString(faultString);
				throw e;
			} else {
				// Other failures are wrapped with the original as the cause, so the caller always
				// gets a WSException with a fault string.
				WSException e = new WSException(rb
						.getString("MakeWebServiceEndpoint.unchecked.ex.txt"),
						t);
				String faultString = MessageFormat.format(rb
						.getString("MakeWebServiceEndpoint.faultstring.ex.fmt.txt"),
						Util.getErrorCodeString(e), serviceName, exMsg);
				e.setFaultString(faultString);
				throw e;
			}
		} finally {
			if (securityContextHelper != null) {
				securityContextHelper.destroy();
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("MakeWebService exit.");
		}
		return responseElement;
	}
}
