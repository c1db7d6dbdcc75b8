/*
 * Exposes generated services and stored processes over HTTP under /rest. Each handler turns the
 * URL path and an optional XML body into an Axiom payload element, runs it through a dynamic
 * endpoint invoker obtained in execute, and then does one of two things. It either returns the
 * whole result XML or extracts one piece of it: a data-target stream value, an output parameter's
 * text, or a numbered package entry. Streams and parameters are located by XPath using the
 * result's namespace prefix, while package entries use a fixed namespace. Stored-process URLs are
 * parsed to split off a trailing resource-type/resource-name pair before the stored process is
 * executed.
 */
package com.ralnoro.web.services.controller;

import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.dao.StoredProcessDAOInterface;
import com.ralnoro.web.services.maker.ExecuteSPInterface;
import com.ralnoro.web.services.maker.WSGenerationException;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.Utilities;
import com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpointInvoker;
import com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpointInvokerInterface;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedServiceInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.jaxp.OMResult;
import org.apache.axiom.om.impl.serialize.OMXMLReader;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;
import org.jaxen.SimpleVariableContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.InputSource;

/**
 * Generated-service handlers bind the service name, part and resource name as path variables,
 * while the stored-process handlers use a wildcard mapping and parse the path themselves.
 */
@Controller
@RequestMapping(value = { "/rest" })
public class RestServiceController implements ApplicationContextAware {

	// Supplies generated-service metadata, whose target namespace names the payload built for a
	// part and is used to find the result's prefix.
	protected StoredProcessDAOInterface stpDao;
	// These four collaborators are handed to every invoker built in execute, as bean properties or
	// through setters; this class uses them for nothing else.
	protected ExecuteSPInterface executor;
	protected SoapRegistryInterface soapRegistry;
	protected ConfigDAO biwsConfig;
	protected PlatformServices platformServices;
	// Set by Spring through ApplicationContextAware; execute casts it to
	// ConfigurableApplicationContext so it can register a bean definition at request time.
	private ApplicationContext appCtx;
	// Passed to Utilities.getRequestInformation as the stored-process URL prefix; stpMapping
	// appends ** so any deeper path reaches the stored-process handlers.
	private static final String stpContext = "/storedProcesses/";
	private static final String stpMapping = stpContext + "**";

	public void setApplicationContext(ApplicationContext appCtx) {
		this.appCtx = appCtx;
	}

	// Sends an empty element named by part in the service's target namespace, so part chooses the
	// operation, and streams the whole result back as a SAX Source.
	@ResponseBody
	@RequestMapping(value = "/{generatedService}/{part}", method = { RequestMethod.GET })
	public Source getGenServiceWithPart(@PathVariable("generatedService") String generatedService, @PathVariable("part") String part) throws WSGenerationException, WSException, TransformerFactoryConfigurationError,
			TransformerException {
		return SourceForAxiomElement(executeGenServiceWithoutInput(generatedService, part));
	}

	// The posted body is copied into an Axiom tree and sent unchanged, so its root element chooses
	// the operation; the result is returned whole.
	@ResponseBody
	@RequestMapping(value = "/{generatedService}", method = { RequestMethod.POST })
	public Source postGenService(@PathVariable("generatedService") String generatedService, @RequestBody Source body) throws WSException, TransformerFactoryConfigurationError, TransformerException {
		return SourceForAxiomElement(executeWithSourceBody(generatedService, body));
	}

	// Runs the service with the posted body, then finds the prefix that the result binds to the
	// service's target namespace by searching its declarations, rather than reading the root
	// element's own namespace as the GET variants do.
	@RequestMapping(value = { "/{generatedService}/streams/{stream}", "/{generatedService}/dataTargets/{stream}" }, method = { RequestMethod.POST })
	public void postGenService(@PathVariable("generatedService") String generatedService, @PathVariable("stream") String stream, @RequestBody Source body, HttpServletResponse resp) throws WSException,
			TransformerException, JaxenException, WSGenerationException, TransformerFactoryConfigurationError,
			XMLStreamException, IOException {
		OMElement result = executeWithSourceBody(generatedService, body);
		GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(generatedService, false);
		OMNamespace ns = result.findNamespace(metadata.getTargetNamespace(), null);
		String prefix = ns.getPrefix();
		WriteDataTargetToStream(result, stream, prefix, resp);
	}

	// Same flow as the stream POST, but the named output parameter's text is written as
	// text/plain; the two URL aliases map to this one handler.
	@RequestMapping(value = { "/{generatedService}/parameters/{parameter}", "/{generatedService}/outputParameters/{parameter}" }, method = { RequestMethod.POST })
	public void outputParameter(@PathVariable("generatedService") String generatedService,
			@PathVariable("parameter") String parameter, @RequestBody Source body, HttpServletResponse resp)
			throws WSException, TransformerException, JaxenException, WSGenerationException, XMLStreamException,
			IOException {
		OMElement result = executeWithSourceBody(generatedService, body);
		GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(generatedService, false);
		OMNamespace ns = result.findNamespace(metadata.getTargetNamespace(), null);
		String prefix = ns.getPrefix();
		WriteParameterValueToStream(result, parameter, prefix, resp);
	}

	// entry is a zero-based index into the result's package entries; a non-numeric value makes
	// Integer.parseInt in WritePackageToStream throw NumberFormatException.
	@RequestMapping(value = { "/{generatedService}/packages/{entry}", "/{generatedService}/packageEntries/{entry}" }, method = { RequestMethod.POST })
	public void postPackage(@PathVariable("generatedService") String generatedService,
			@PathVariable("entry") String entry, @RequestBody Source body, HttpServletResponse resp)
			throws WSException, TransformerException, JaxenException, WSGenerationException, XMLStreamException,
			IOException {
		OMElement result = executeWithSourceBody(generatedService, body);
		GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(generatedService, false);
		OMNamespace ns = result.findNamespace(metadata.getTargetNamespace(), null);
		String prefix = ns.getPrefix();
		WritePackageToStream(result, entry, prefix, resp);
	}

	// Here the prefix comes from the result root element's own namespace instead of a search for
	// the target namespace declaration.
	@RequestMapping(value = { "/{generatedService}/{part}/parameters/{parameter}", "/{generatedService}/{part}/outputParameters/{parameter}" }, method = { RequestMethod.GET })
	public void outputParameter(@PathVariable("generatedService") String generatedService,
			@PathVariable("part") String part, @PathVariable("parameter") String parameter,
			HttpServletResponse resp) throws WSException, TransformerException, JaxenException, WSGenerationException,
			XMLStreamException, IOException {
		OMElement result = executeGenServiceWithoutInput(generatedService, part);
		String nsPrefix = result.getNamespace().getPrefix();
		WriteParameterValueToStream(result, parameter, nsPrefix, resp);
	}

	// Same pattern as the parameter GET, but the numbered package entry is written, with its own
	// content type when it is a binary file.
	@RequestMapping(value = { "/{generatedService}/{part}/packages/{entry}", "/{generatedService}/{part}/packageEntries/{entry}" }, method = { RequestMethod.GET })
	public void getPackage(@PathVariable("generatedService") String generatedService,
			@PathVariable("part") String part, @PathVariable("entry") String entry, HttpServletResponse resp)
			throws WSException, TransformerException, JaxenException, WSGenerationException, XMLStreamException,
			IOException {
		OMElement result = executeGenServiceWithoutInput(generatedService, part);
		String nsPrefix = result.getNamespace().getPrefix();
		WritePackageToStream(result, entry, nsPrefix, resp);
	}

	// Mirrors the stream POST, except that the payload is the empty element named by part rather
	// than a posted body.
	@RequestMapping(value = { "/{generatedService}/{part}/streams/{stream}", "/{generatedService}/{part}/dataTargets/{stream}" }, method = { RequestMethod.GET })
	public void writeStream(@PathVariable("generatedService") String generatedService, @PathVariable("part") String part, @PathVariable("stream") String stream, HttpServletResponse resp)
			throws WSException, TransformerException, JaxenException, WSGenerationException,
			TransformerFactoryConfigurationError, XMLStreamException,
			IOException {
		OMElement result = executeGenServiceWithoutInput(generatedService, part);
		GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(generatedService, false);
		OMNamespace ns = result.findNamespace(metadata.getTargetNamespace(), null);
		String prefix = ns.getPrefix();
		WriteDataTargetToStream(result, stream, prefix, resp);
	}

	// Kinds of resource that can follow a stored-process path. Each kind has two aliases, the same
	// pairs the generated-service URL mappings accept.
	private enum OutputResources {
		STREAMS("streams", "dataTargets"), PARAMETERS("parameters", "outputParameters"), PACKAGES("packages", "packageEntries");

		private String[] aliases;

		OutputResources(String... aliases) {
			this.aliases = aliases;
		}

		/**
		 * Compares ignoring case, so "Streams" or "DATATARGETS" both match STREAMS; a null other
		 * never matches, since equalsIgnoreCase returns false for null.
		 */
		public boolean matches(String other) {
			for (String alias : aliases) {
				if (alias.equalsIgnoreCase(other)) {
					return true;
				}
			}
			return false;
		}
	}

	// Checks whether the last two path segments are this resource type and a name; on a match it
	// trims info to the stored process and returns the name, otherwise it returns null and leaves
	// info untouched. For example, with "/Folder/MyProc/parameters/Out1", lastSlashLoc is 25 and
	// precedingSlashLoc becomes 15, which gives subResource "parameters". The method then returns
	// "Out1" and stores "/Folder/MyProc".
	private static String getChildResource(RequestInformation info, OutputResources resource) {
		// Throws IllegalArgumentException unless exactly one stored process was parsed from the
		// URL.
		Assert.isTrue(info.getStoredProcesses().size() == 1, "Expected 1 stored process");
		String storedProcessPath = info.getStoredProcesses().iterator().next();
		// Look for a path of the form <stored process>/<resource type>/<resource name>;
		// on a match the stored process path is trimmed to the stored process itself
		int lastSlashLoc = storedProcessPath.lastIndexOf('/');
		// Requiring both slashes past index 0 means a stored-process segment must come before the
		// type segment, so a path such as "/parameters/x" returns null.
		if (lastSlashLoc > 2) {
			int precedingSlashLoc = storedProcessPath.lastIndexOf('/', lastSlashLoc - 1);
			if (precedingSlashLoc > 0) {
				// Step past the slash; the next check rejects an empty type segment, as in "//".
				precedingSlashLoc++;
				if (precedingSlashLoc < lastSlashLoc) {
					String subResource = storedProcessPath.substring(precedingSlashLoc, lastSlashLoc);
					if (resource.matches(subResource)) {
						// A path ending in a slash after the type, such as "/A/B/streams/", yields
						// an empty resource name here.
						String resourceName = storedProcessPath.substring(lastSlashLoc + 1);
						// precedingSlashLoc - 1 is the slash before the type segment, so that
						// slash, the type and the name are all dropped.
						storedProcessPath = storedProcessPath.substring(0, precedingSlashLoc - 1);
						// Replaces the set so that the caller's later read of info sees the
						// trimmed path.
						info.setStoredProcesses(Collections.singleton(storedProcessPath));
						return resourceName;
					}
				}
			}
		}
		return null;
	}

	// Sends the result to the writer for the matched kind; every constant has a case, so the
	// default branch does nothing.
	private static void writeResourceToStream(OMElement result, String nsPrefix, OutputResources resourceType, String resourceName, HttpServletResponse resp) throws JaxenException,
			TransformerFactoryConfigurationError, TransformerException, XMLStreamException, IOException {
		switch (resourceType) {
			case STREAMS:
				WriteDataTargetToStream(result, resourceName, nsPrefix, resp);
				break;
			case PARAMETERS:
				WriteParameterValueToStream(result, resourceName, nsPrefix, resp);
				break;
			case PACKAGES:
				WritePackageToStream(result, resourceName, nsPrefix, resp);
				break;
			default:
		}
	}

	// Kinds are tried in declaration order, and the loop stops at the first match. Because a match
	// trims info, no later kind is tested against the trimmed path.
	private void processStoredProcessRequest(HttpServletRequest req, HttpServletResponse resp, Source body)
			throws WSException, TransformerException, XMLStreamException, IOException,
			JaxenException, TransformerFactoryConfigurationError {
		RequestInformation info = Utilities.getRequestInformation(req, stpContext);
		String requestedResourceName = null;
		OutputResources reqResourceType = null;
		for (OutputResources resourceType : OutputResources.values()) {
			requestedResourceName = getChildResource(info, resourceType);
			if (requestedResourceName != null) {
				reqResourceType = resourceType;
				break;
			}
		}
		// Read after the loop so that the trimmed path, not the full URL path, is the one
		// executed.
		Set<String> storedProcesses = info.getStoredProcesses();
		Assert.isTrue(storedProcesses.size() == 1, "Expected 1 Stored Process");
		String storedProcessPath = storedProcesses.iterator().next();
		OMElement result = null;
		// Without a body the payload is an empty element named by the request's service name, with
		// no namespace.
		if (body != null) {
			result = executeWithSourceBody(storedProcessPath, body);
		} else {
			OMFactory omFactory = OMAbstractFactory.getOMFactory();
			QName payloadName = new QName(info.getServiceName());
			OMElement payload = omFactory.createOMElement(payloadName);
			result = execute(storedProcessPath, payload);
		}
		// A result without a namespace yields an empty prefix, which the XPath helpers treat as no
		// prefix at all.
		String nsPrefix = result.getNamespace() != null ? result.getNamespace().getPrefix() : "";
		// With no resource suffix the whole result is written as text/xml; serializeAndConsume
		// streams the tree without building it fully, so result cannot be read again afterwards.
		if (reqResourceType == null) {
			resp.setContentType("text/xml");
			result.serializeAndConsume(resp.getOutputStream());
		} else {
			writeResourceToStream(result, nsPrefix, reqResourceType, requestedResourceName, resp);
		}
	}

	// GET passes a null body, so the payload is built from the service name in the URL.
	@RequestMapping(value = stpMapping, method = { RequestMethod.GET })
	public void getStoredProcess(HttpServletRequest req, HttpServletResponse resp) throws WSGenerationException, WSException, TransformerFactoryConfigurationError, TransformerException,
			XMLStreamException, JaxenException, IOException {
		// Determine what request information is contained in the URL
		processStoredProcessRequest(req, resp, null);
	}

	// POST executes with the posted XML as the payload.
	@RequestMapping(value = stpMapping, method = { RequestMethod.POST })
	public void postStoredProcess(@RequestBody Source body, HttpServletRequest req, HttpServletResponse resp)
			throws WSGenerationException, WSException,
			TransformerFactoryConfigurationError, TransformerException, JaxenException, XMLStreamException, IOException {
		processStoredProcessRequest(req, resp, body);
	}

	// Copies the Source into an Axiom tree with an identity transformer from a factory that has
	// secure processing turned on. A null body leaves the payload null, and that null is passed on
	// to execute unchanged.
	private OMElement executeWithSourceBody(String storedProcess, Source body) throws TransformerException, WSException {
		OMElement payloadElement = null;
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Transformer transformer = factory.newTransformer();
		if (body != null) {
			OMResult omResult = new OMResult();
			transformer.transform(body, omResult);
			payloadElement = omResult.getRootElement();
		}
		return execute(storedProcess, payloadElement);
	}

	// The payload QName is the service's target namespace plus part, so part "Run" with namespace
	// N gives an empty {N}Run element.
	protected OMElement executeGenServiceWithoutInput(String generatedService, String part) throws WSGenerationException, WSException {
		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(
				generatedService, false);
		QName payloadName = new QName(metadata.getTargetNamespace(), part);
		OMElement payload = omFactory.createOMElement(payloadName);
		return execute(generatedService, payload);
	}

	// On each call this registers a DynamicAxiomEndpointInvoker bean definition under its class
	// name and then fetches the bean from the context. Any Throwable along the way falls back to
	// building the invoker directly with the same four collaborators. Such a Throwable can come
	// from a null or non-configurable context, a bean factory of another type, or a refused
	// registration.
	protected OMElement execute(String serviceName, OMElement payload) throws WSException {
		DynamicAxiomEndpointInvokerInterface endpoint = null;
		try {
			ConfigurableApplicationContext configAppCtx = (ConfigurableApplicationContext) appCtx;
			DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) configAppCtx.getBeanFactory();
			BeanDefinitionBuilder dynamicInvokerBean = BeanDefinitionBuilder.rootBeanDefinition(DynamicAxiomEndpointInvoker.class);
			dynamicInvokerBean.addPropertyValue("soapRegistry", soapRegistry);
			dynamicInvokerBean.addPropertyValue("executor", executor);
			dynamicInvokerBean.addPropertyValue("configDAO", biwsConfig);
			dynamicInvokerBean.addPropertyValue("platformServices", platformServices);
			beanFactory.registerBeanDefinition(DynamicAxiomEndpointInvoker.class.getName(), dynamicInvokerBean.getBeanDefinition());
			endpoint = (DynamicAxiomEndpointInvokerInterface) appCtx.getBean(DynamicAxiomEndpointInvoker.class.getName());
		} catch (Throwable t) {
			DynamicAxiomEndpointInvoker endpointImpl = new DynamicAxiomEndpointInvoker();
			endpointImpl.setSoapRegistry(this.soapRegistry);
			endpointImpl.setExecutor(this.executor);
			endpointImpl.setConfigDAO(this.biwsConfig);
			endpointImpl.setPlatformServices(this.platformServices);
			endpoint = endpointImpl;
		}
		// A fresh default output format is passed on each call, together with UTF-8 as the
		// encoding.
		OMOutputFormat outputFormat = new OMOutputFormat();
		try {
			return endpoint.invokeWithServiceName(payload, serviceName, "UTF-8", outputFormat);
		} catch (WSException e) {
			// Error code 1000 is rethrown as Spring Security's
			// AuthenticationCredentialsNotFoundException, with the original kept as its cause; any
			// other code propagates unchanged.
			if (1000 == e.getErrorCode())
				throw new AuthenticationCredentialsNotFoundException(e.getMessage(), e);
			else
				throw e;
		}
	}

	// The reader replays the Axiom tree as SAX events; the InputSource carries no data of its own,
	// since the events come from the element given to the reader.
	public static Source SourceForAxiomElement(OMElement element) throws TransformerFactoryConfigurationError, TransformerException {
		return new SAXSource(new OMXMLReader(element), new InputSource());
	}

	// Same lookup as GetStreamElementByName, with the matching Value element wrapped as a Source.
	public static Source GetStreamByName(OMElement element, String streamName, String nsPrefix) throws JaxenException, TransformerFactoryConfigurationError, TransformerException {
		return SourceForAxiomElement(GetStreamElementByName(element, streamName, nsPrefix));
	}

	// Finds any child of a Streams element whose local name equals streamName and whose namespace
	// is that of Streams, then returns that child's Value element. For example, with prefix "tns"
	// and name "OUT", the query matches tns:Streams/tns:OUT/tns:Value. It returns null when
	// nothing matches.
	public static OMElement GetStreamElementByName(OMElement element, String streamName, String nsPrefix) throws JaxenException,
			TransformerFactoryConfigurationError, TransformerException {
		//Check if namespace should be included
		nsPrefix = nsPrefix != null && !nsPrefix.equals("") ? nsPrefix + ":" : "";
		// This constructor takes its namespace context from the namespaces in scope on element, so
		// the prefix has to be declared there for the query to resolve.
		AXIOMXPath xpath = new AXIOMXPath(element, "//" + nsPrefix + "Streams/*[local-name() = $name and namespace-uri() = namespace-uri(..)]/" + nsPrefix + "Value");
		// The name is bound as the $name variable instead of being pasted into the expression, so
		// quotes or other characters in it cannot change the query.
		bindName(xpath, streamName);
		// Only the first match in document order is returned.
		Object node = xpath.selectSingleNode(element);
		if (node instanceof OMElement) {
			return (OMElement) node;
		}
		return null;
	}

	// Matches a child of a Parameters element by local name within the same namespace, and returns
	// that parameter element itself rather than a Value child; it returns null when nothing
	// matches.
	public static OMElement GetParameterByName(OMElement element, String parameterName, String nsPrefix) throws JaxenException {
		//Check if namespace should be included
		nsPrefix = nsPrefix != null && !nsPrefix.equals("") ? nsPrefix + ":" : "";
		AXIOMXPath xpath = new AXIOMXPath(element, "//" + nsPrefix + "Parameters/*[local-name() = $name and namespace-uri() = namespace-uri(..)]");
		bindName(xpath, parameterName);
		Object node = xpath.selectSingleNode(element);
		if (node instanceof OMElement) {
			return (OMElement) node;
		}
		return null;
	}

	// Each call installs a fresh variable context holding only $name, so nothing carries over
	// between lookups.
	private static void bindName(AXIOMXPath xpath, String name) {
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("name", name);
		xpath.setVariableContext(variables);
	}

	// Uses a fixed namespace bound to its own prefix, so it needs no prefix from the caller.
	// Indexes are zero-based; an index at or past the entry count returns null.
	public static OMElement getPackageEntry(OMElement element, int itemNumber) throws JaxenException {
		//Track down the entries
		AXIOMXPath xpath = new AXIOMXPath(element, "//biws_intern_p:Package/biws_intern_p:Entries/biws_intern_p:Entry");
		xpath.addNamespace("biws_intern_p", "http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2");
		List<?> xpathResults = xpath.selectNodes(element);
		// The index is checked only after the query runs; a negative index throws
		// IllegalArgumentException.
		Assert.isTrue(itemNumber > -1,
			"Requested package entry index should be positive");
		if (itemNumber < xpathResults.size()) {
			return (OMElement) xpathResults.get(itemNumber);
		}
		return null;
	}

	public static void WritePackageToStream(OMElement element, String entry, String nsPrefix, HttpServletResponse response)
			throws JaxenException, XMLStreamException, IOException {
		//Track down the requested entry
		int entryNumber = Integer.parseInt(entry);
		OMElement packageEntry = getPackageEntry(element, entryNumber);
		// A missing entry produces a 404 whose message is a localized format filled in with the
		// entry number.
		if (packageEntry == null) {
			response.sendError(
				HttpServletResponse.SC_NOT_FOUND,
				new MessageFormat(RB.getStringResource("RestServiceController.PackageEntryNotFound.fmt.txt", response.getLocale())).format(
					new Object[] {
						new Integer(entryNumber)
					}));
			return;
		}
		boolean wroteStream = false;
		// A BINARYFILE entry's first child element supplies a contentType attribute, and that
		// child's own first child holds the data, which is written raw. Any other type, or a
		// missing child at either level, falls back to writing the whole entry element.
		String entryType = packageEntry.getAttributeValue(new QName("type"));
		if ("BINARYFILE".equals(entryType)) {
			OMElement streamEl = packageEntry.getFirstElement();
			if (streamEl != null) {
				String contentType = streamEl.getAttributeValue(new QName("contentType"));
				OMElement valueEl = streamEl.getFirstElement();
				if (valueEl != null) {
					wroteStream = true;
					WriteOMElementToResponse(valueEl, contentType, response);
				}
			}
		}
		if (!wroteStream) {
			WriteOMElementToResponse(packageEntry, null, response);
		}
	}

	public static void WriteParameterValueToStream(OMElement element, String parameterName, String nsPrefix, HttpServletResponse response)
			throws JaxenException, XMLStreamException, IOException {
		OMElement parmEl = GetParameterByName(element, parameterName, nsPrefix);
		// A missing parameter produces a 404 whose message is a localized format filled in with
		// the parameter name.
		if (parmEl == null) {
			response.sendError(
				HttpServletResponse.SC_NOT_FOUND,
				new MessageFormat(RB.getStringResource("RestServiceController.ParameterNotFound.fmt.txt", response.getLocale())).format(
					new Object[] {
						parameterName
					}));
			return;
		}
		OMNode firstChild = parmEl.getFirstOMChild();
		// The parameter must be empty or start with a text node, and a child element in first
		// place fails the assertion. An empty parameter writes an empty text/plain body.
		Assert.isTrue(firstChild == null || firstChild instanceof OMText, "Expected output parameter to have text value");
		response.setContentType("text/plain");
		response.getWriter().write(firstChild == null ? "" : ((OMText)firstChild).getText());
	}

	public static void WriteOMElementToResponse(OMElement element, String contentType,
			HttpServletResponse response) throws XMLStreamException, IOException {
		// The binary path is taken only when the first child is a binary text node backed by a
		// DataHandler. Its data is copied in 32 KB chunks, using the given content type or
		// application/octet-stream. In every other case the element is serialized as XML, with the
		// given type or text/xml.
		OMNode firstChild = element.getFirstOMChild();
		boolean wroteBinary = false;
		if (firstChild instanceof OMText) {
			OMText text = (OMText) firstChild;
			if (text.isBinary()) {
				Object dataHandlerObj = text.getDataHandler();
				if (dataHandlerObj instanceof DataHandler) {
					if (contentType != null) {
						response.setContentType(contentType);
					} else {
						response.setContentType("application/octet-stream");
					}
					OutputStream outputStream = response.getOutputStream();
					wroteBinary = true;
					InputStream binaryData = ((DataHandler) dataHandlerObj).getInputStream();
					byte[] buffer = new byte[32768];
					try {
						while (true) {
							int readLen = binaryData.read(buffer);
							if (readLen == -1) {
								break;
							}
							outputStream.write(buffer, 0, readLen);
						}
					} finally {
						binaryData.close();
					}
				}
			}
		}
		if (element != null && !wroteBinary) {
			if (contentType != null) {
				response.setContentType(contentType);
			} else {
				response.setContentType("text/xml");
			}
			element.serializeAndConsume(response.getOutputStream());
		}
	}

	public static void WriteDataTargetToStream(OMElement element, String streamName, String nsPrefix, HttpServletResponse response)
			throws JaxenException, TransformerFactoryConfigurationError, TransformerException,
			XMLStreamException, IOException {
		// A missing stream gets a bare 404 without a message, unlike missing parameters and
		// package entries.
		OMElement valueElement = GetStreamElementByName(element, streamName, nsPrefix);
		if (valueElement == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The Value element's parent is the named stream element, and its contentType attribute,
		// if present, sets the response type.
		String contentType = ((OMElement)valueElement.getParent()).getAttributeValue(new QName("contentType"));
		WriteOMElementToResponse(valueElement, contentType, response);
	}

	// Setter injection for the collaborators; with @Autowired each one is required unless
	// configured otherwise.
	@Autowired
	public void setStpDao(StoredProcessDAOInterface stpDao) {
		this.stpDao = stpDao;
	}

	@Autowired
	public void setExecutor(ExecuteSPInterface executor) {
		this.executor = executor;
	}

	@Autowired
	public void setSoapRegistry(SoapRegistryInterface soapRegistry) {
		this.soapRegistry = soapRegistry;
	}

	@Autowired
	public void setBiwsConfig(ConfigDAO biwsConfig) {
		this.biwsConfig = biwsConfig;
	}

	@Autowired
	public void setPlatformServices(PlatformServices platformServices) {
		this.platformServices = platformServices;
	}
}
