package com.ralnoro.web.services.xmla;

import com.ralnoro.prompts.definitions.ColorDefinitionInterface;
import com.ralnoro.prompts.definitions.DateDefinitionInterface;
import com.ralnoro.prompts.definitions.DoubleDefinitionInterface;
import com.ralnoro.prompts.definitions.IntegerDefinitionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.prompt.OMRPromptGroupInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.GenericStream;
import com.ralnoro.services.storedprocess.metadata.StoredProcessFilter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.storedprocess.metadata.XMLStream;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.ValueItem;
import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.Util;

import java.awt.Color;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;

/**
 * 
 * Discover handles the Discover request types of the SAS XML for Analysis Web Service.
 * 
 * Discover Methods
 * The Discover method obtains specified information from the provider.
 * Syntax: Discover(RequestType, Restrictions, Properties)
 * 
 * DISCOVER_DATASOURCES - the list of XML for Analysis data sources available on the Web Service.
 * DISCOVER_PROPERTIES - information and values about the requested properties supported by the Web Service.
 * DISCOVER_SCHEMA_ROWSETS - the names, values, and other information of all supported RequestType enumeration values.
 * DISCOVER_ENUMERATORS - the names, data types, and enumeration values for enumerators supported by the Web Service.
 * DISCOVER_KEYWORDS - an XML list of keywords reserved by the Web Service.
 * DISCOVER_LITERALS - the information about literals supported by the Web Service.
 * STOREDPROCESS_PARAMETERS - parameters for stored processes on the Web Service.
 * 
 * @see Discover#Discover(String, RestrictionsBag, PropertiesBag)
 * @see PropertiesBag
 * 
 */
public class Discover {

	private String _requestType;
	private RestrictionsBag _restrictions;
	private PropertiesBag _properties;

	private static final Logger LOG = Logger.getLogger(Discover.class);
	private static ResourceBundle rb = RBHelper.getBundle(Discover.class);

	/**
	 * This list is shared by all requests. Arrays.asList gives a fixed-size list, so add or remove
	 * would throw.
	 */
	private static final List< String > _protocols = Arrays.asList(new String[] { "omi" });


	/** Construction a Discover request
	 * 
	 * @param requestType The type of XML data returned by the method, must be one of
	 *  the following supported request types:
	 * DISCOVER_DATASOURCES - the list of XML for Analysis data sources available on the Web Service.
	 * DISCOVER_PROPERTIES - information and values about the requested properties supported by the Web Service.
	 * DISCOVER_SCHEMA_ROWSETS - the names, values, and other information of all supported RequestType enumeration values.
	 * DISCOVER_ENUMERATORS - the names, data types, and enumeration values for enumerators supported by the Web Service.
	 * DISCOVER_KEYWORDS - an XML list of keywords reserved by the Web Service.
	 * DISCOVER_LITERALS - the information about literals supported by the Web Service.
	 * STOREDPROCESS_PARAMETERS - parameters for stored processes on the Web Service.
	 *  
	 * @param restrictions The restriction values used to limit the result set or parameters.
	 * @param properties The property values used to set or retrieve certain properties or parameters.
	 * @throws XMLAException if the request type is not supported
	 */
	public Discover(String requestType, RestrictionsBag restrictions, PropertiesBag properties) throws XMLAException {
		// Matching is exact and case-sensitive; any other value is rejected with error code 2000
		// as a client fault. A null requestType throws NullPointerException here instead.
		if (!requestType.equals("DISCOVER_DATASOURCES") && !requestType.equals("DISCOVER_ENUMERATORS") && !requestType.equals("DISCOVER_KEYWORDS") && !requestType.equals("DISCOVER_LITERALS")
				&& !requestType.equals("DISCOVER_PROPERTIES") && !requestType.equals("DISCOVER_SCHEMA_ROWSETS") && !requestType.equals("STOREDPROCESS_PARAMETERS")) {
			XMLAException e = new XMLAException(rb.getString("Discover.invalid.request.type.ex.txt")); 
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}
		// Restrictions and properties are stored as given. getData reads _restrictions for every
		// request type that returns rows, and reads _properties for DISCOVER_PROPERTIES.
		_requestType = requestType;
		_restrictions = restrictions;
		_properties = properties;
	}

	/**
	 * Provides an xml schema for the result.
	 * 
	 * @return XML Schema as a InputStream.
	 */
	public InputStream getSchema() {
		// Resource names resolve relative to this class's package. The result is null when a
		// resource is missing. The caller owns the stream and must close it.
		InputStream schema = null;
		if (_requestType.equals("DISCOVER_DATASOURCES"))
			schema = getClass().getResourceAsStream("discover_datasources_schema.xml");
		else if (_requestType.equals("DISCOVER_PROPERTIES"))
			schema = getClass().getResourceAsStream("discover_properties_schema.xml");
		else if (_requestType.equals("DISCOVER_SCHEMA_ROWSETS"))
			schema = getClass().getResourceAsStream("discover_schema_rowsets_schema.xml");
		else if (_requestType.equals("DISCOVER_ENUMERATORS"))
			schema = getClass().getResourceAsStream("discover_enumerators_schema.xml");
		else if (_requestType.equals("DISCOVER_KEYWORDS"))
			schema = getClass().getResourceAsStream("discover_keywords_schema.xml");
		else if (_requestType.equals("DISCOVER_LITERALS"))
			schema = getClass().getResourceAsStream("discover_literals_schema.xml");
		else if (_requestType.equals("STOREDPROCESS_PARAMETERS"))
			schema = getClass().getResourceAsStream("storedprocess_parameters_schema.xml");
		return schema;
	}

	/**
	 * Provides the namespace for the result.
	 * 
	 * @return namespace as String
	 */
	public String getSchemaNS() {
		// The six standard request types share one rowset namespace, and STOREDPROCESS_PARAMETERS
		// has its own. The empty default cannot be returned after constructor validation.
		String schemaNS = "";
		if (_requestType.equals("DISCOVER_DATASOURCES") ||
				_requestType.equals("DISCOVER_PROPERTIES") ||
				_requestType.equals("DISCOVER_SCHEMA_ROWSETS") ||
				_requestType.equals("DISCOVER_ENUMERATORS") ||
				_requestType.equals("DISCOVER_KEYWORDS") ||
				_requestType.equals("DISCOVER_LITERALS"))
			schemaNS = "urn:schemas-microsoft-com:xml-analysis:rowset";
		else if (_requestType.equals("STOREDPROCESS_PARAMETERS"))
			schemaNS = "urn:schemas-sas-com:xml-analysis:rowset";
		return schemaNS;
	}

	/**
	 * Returns the XML (as a String) which satisfies the load requested.
	 *
	 * @return String containing the result XML.
	 * @throws RemoteException if the stored process search fails remotely
	 * @throws ServiceException if the stored process search fails
	 */
	public String getData(SessionContextInterface sessionCtx, InformationServiceInterface informationService) throws RemoteException, ServiceException {
		// The result is a sequence of row elements with no enclosing root. It is empty when every
		// row is restricted, and for the three request types that return no rows.
		StringBuffer data = new StringBuffer();
		if (_requestType.equals("DISCOVER_DATASOURCES")) {

			// The same keyword and protocol search is used for STOREDPROCESS_PARAMETERS, so both
			// request types start from the same candidates.
			StoredProcessFilter filter = new StoredProcessFilter();
			filter.addKeyword ("XMLA Web Service");
			List< StoredProcessInterface> spList = informationService.searchProtocols(sessionCtx.getUserContext(), _protocols, filter );

			Map< String, List< String > > restrictions = _restrictions.getMap();
			Iterator< StoredProcessInterface > spIter = spList.iterator();
			while(spIter.hasNext()) {
				StoredProcessInterface spm = spIter.next();
				// The plain name is the fallback. If the path lookup throws or returns null, dsn
				// and displayPath both equal the name, so a restriction must then match the name
				// itself.
				String dsn = spm.getName();
				String displayPath = dsn;
				try {
					PathUrl pathUrl = spm.getPathUrl();
					if(pathUrl != null) {
						dsn = pathUrl.toString();
						displayPath = pathUrl.getDisplayPath();
					}
				}
				catch (ServiceException se) {
					// Ignore this exception, the name property is returned in this case.
				}
				catch (RemoteException re) {
					// Ignore this exception, the name property is returned in this case.
				}

				// Check the DataSourceName restriction 
				if (restrictions.containsKey("DataSourceName")) {
					// Values under one restriction key are ORed. Separate keys, here
					// DataSourceName and URL, must each be satisfied. An empty value list leaves
					// bRestrict true and so hides every data source.
					List<String> valueList = restrictions.get("DataSourceName");  // inner value list, "or" logic is used here
					Iterator< String > valueListIter = valueList.iterator();
					// If none of the inner values matches, the data source is restricted
					boolean bRestrict = true;
					while (valueListIter.hasNext()) {
						String value = valueListIter.next();
						if (dsn.equals(value) || displayPath.equals(value)) {   // value is repository path or workspace path
							bRestrict = false;
							break;  // quit iterating through the restriction list values, do not restrict and return the datasource
						}
					}
					if (bRestrict)
						continue; // stored process won't be added to the output, because it is restricted
				}

				// Obtain the URI of the request
				URI hostUri = null;
				// The transport context is null outside a web-service call. In that case hostUri
				// stays null, the URL restriction is ignored, and the URL column is written empty.
				TransportContext transportContext = TransportContextHolder.getTransportContext();
				if (transportContext != null) {
					WebServiceConnection connection = transportContext.getConnection();
					if (connection != null) {
						try {
							hostUri = connection.getUri();
						} catch (URISyntaxException e) {
							LOG.warn("Could not obtain host URI from request in DISCOVER_DATASOURCES, cannot restrict on URL", e);
						}
					}
				}
				// Check the URL restriction
				if (restrictions.containsKey("URL")) {
					boolean bRestrict = true;
					
					String localhostFqdn = null, localhost = null;
					String httpLocalhostFqdn = null, httpLocalhost = null;
					// When the request URI cannot be obtained, the URL restriction is not applied
					// at all, and every data source passes this check.
					if (hostUri == null) {
						// Cannot restrict on URL as request URI could not be obtained
						bRestrict = false;
					} else {  // compute additional URLs
						InetAddress localhostAddr = null;
						try {
							localhostAddr = InetAddress.getLocalHost();
							// The port is kept only when the request URI names one explicitly;
							// getPort returns -1 otherwise. Example: with port 8080, path /xmla
							// and a local host name of srv, localhost becomes "srv:8080/xmla", and
							// httpLocalhost adds the request scheme and "://" in front of it.
							String suffix = (hostUri.getPort() == -1 ? "" : ":" + hostUri.getPort()) + hostUri.getPath();
							localhostFqdn = localhostAddr.getCanonicalHostName() + suffix;
							localhost = localhostAddr.getHostName() + suffix;
							httpLocalhostFqdn = hostUri.getScheme() + "://" + localhostFqdn;
							httpLocalhost = hostUri.getScheme() + "://" + localhost;
						} catch (UnknownHostException e) {
							// If the local host lookup fails, the four alternative forms stay
							// null. The equals checks against them then never match, and only the
							// exact URI comparison can lift the restriction.
							LOG.warn("Could not obtain localhost information, cannot infer additional hostnames", e);
						}
			
					}  // eof else
					List<String> urls = restrictions.get("URL"); 
					// Null and malformed entries are skipped, and malformed ones are logged,
					// rather than failing the whole request. If no entry matches, the data source
					// is left out.
					for (String strUrl : urls) {
						if (strUrl == null)
							continue;
						try {
							URL url = new URL(strUrl);   // can throw MalformedURLException
							// URI equality is exact on scheme, host, port and path. An explicit
							// default port or a trailing slash that the request URI lacks makes
							// the values differ.
							if (url.toURI().equals(hostUri) || 
								strUrl.equals(localhost) || strUrl.equals(localhostFqdn) || 
								strUrl.equals(httpLocalhost) || strUrl.equals(httpLocalhostFqdn)) {
								bRestrict = false;
								break;
							}
						} catch (MalformedURLException e) {
							LOG.warn("Invalid URL restriction in DISCOVER_DATASOURCES", e);
							continue;
						} catch (URISyntaxException e) {
							LOG.warn("Invalid URL restriction in DISCOVER_DATASOURCES", e);
							continue;
						}
					}  // eof for
						if (bRestrict)
							continue;
				} // eof if URL restriction
				
				// Every unsupported feature replaces the description with the same warning text,
				// so the order of the checks below does not change the result. Unlike
				// STOREDPROCESS_PARAMETERS, the data source is still listed.
				String dsd = spm.getDescription();  	// aka Description
				// Mark features that are not supported in the description
				if (spm.isPackageCapable()) {
					dsd= rb.getString("Discover.unsupported.feature.warning.txt");
				}
				// Passing either of the two checks is enough. The description is replaced only
				// when both fail.
				if (Util.is92WorkspaceServer(spm)) {
					; // Streaming OK			
				} else if (Util.isStreamCapable(spm)) {
					; // Streaming OK
				}
				else {
					dsd= rb.getString("Discover.unsupported.feature.warning.txt");
				}  
				if (Util.getOutputParameters(spm).size() > 0) {
					dsd= rb.getString("Discover.unsupported.feature.warning.txt");
				}
				
				// Any data source other than XMLStream is not supported
				Iterator<GenericStream> streamsIter = Util.getDataSources(spm).iterator();
				while(streamsIter.hasNext()) {
					GenericStream stream = streamsIter.next();
					if(! (stream instanceof XMLStream))  {
						dsd= rb.getString("Discover.unsupported.feature.warning.txt");
						break;
					}
				}
				
				// Data targets, source tables and target tables are not supported
				if(Util.getDataTargets(spm).size() > 0) {
					dsd= rb.getString("Discover.unsupported.feature.warning.txt");
				}
				if(Util.getSourceTables(spm).size() > 0) {
					dsd= rb.getString("Discover.unsupported.feature.warning.txt");
				}
				if(Util.getTargetTables(spm).size() > 0) {
					dsd= rb.getString("Discover.unsupported.feature.warning.txt");
				}

				// Only the name, the description and the URL are escaped. The other columns are
				// constant text.
				data.append("<row xmlns=\"" + getSchemaNS() + "\">");				
				data.append("<DataSourceName>" + escapeXml(dsn) + "</DataSourceName>");  
				data.append("<DataSourceDescription>" + escapeXml(dsd) + "</DataSourceDescription>");
				data.append("<URL>" + (hostUri != null ? escapeXml(hostUri.toString()) : "") + "</URL>");
				data.append("<DataSourceInfo>Provider=SASSPS</DataSourceInfo>");
				data.append("<ProviderName>SAS XML for Analysis StoredProcess Provider</ProviderName>");
				data.append("<ProviderType><TDP/></ProviderType>");
				data.append("<AuthenticationMode>Authenticated</AuthenticationMode>");
				data.append("</row>"); 
			}

		} else if (_requestType.equals("DISCOVER_PROPERTIES")) {
			class PROPERTIES_ROWSET {
				String _propertyName;
				String _propertyDesc;
				String _propertyType;
				String _propertyAccessType;
				String _isRequired;
				String _value;

				public PROPERTIES_ROWSET(String propertyName, String propertyDesc, String propertyType, String propertyAccessType, String isRequired, String value) {
					_propertyName = propertyName;
					_propertyDesc = propertyDesc;
					_propertyType = propertyType;
					_propertyAccessType = propertyAccessType;
					_isRequired = isRequired;
					_value = value;
				}
			};

			// Values read from the properties may be null, and escapeXml writes them as an empty
			// Value. The Password value is always reported empty.
			PROPERTIES_ROWSET[] PROPERTIES = {
					new PROPERTIES_ROWSET("Content", "The content of the XML result: Schema, Data, or Both", "string", "ReadWrite", "false", _properties.getContentTypeAsString()), 
					new PROPERTIES_ROWSET("StateSupport", "The support for state maintenance offered by the provider: None", "string", "Read", "false", "None"),
					new PROPERTIES_ROWSET("UserName", "The user name to use for authentication", "string", "ReadWrite", "false", _properties.getUserName()),
					new PROPERTIES_ROWSET("Password", "The password to use for authentication", "string", "Write", "false", ""),
					new PROPERTIES_ROWSET("Domain", "The domain to use for authentication", "string", "ReadWrite", "false", _properties.getDomain()),
					new PROPERTIES_ROWSET("ProviderName", "The name of the XML for Analysis Provider", "string", "Read", "false", "SAS XML for Analysis StoredProcess Provider"),
					new PROPERTIES_ROWSET("ProviderVersion", "The version of the XML for Analysis Provider", "string", "Read", "false", "9.3"),
					new PROPERTIES_ROWSET("Format", "The format of the XML result: Tabular or Multidimensional", "string", "Read", "false", "Tabular"),
					new PROPERTIES_ROWSET("DataSourceInfo", "The identifying information required to retrieve data from a data source", "string", "ReadWrite", "true", _properties.getDataSourceInfo()),
					new PROPERTIES_ROWSET("Timeout", "The number of seconds until a request fails due to a time-out", "string", "Read", "false", ""),
			};

			// Property names are matched exactly and case-sensitively. An empty value list hides
			// every row.
			Map< String, List< String > > restrictions = _restrictions.getMap();
			for (int i=0; i < PROPERTIES.length; i++) {
				PROPERTIES_ROWSET rowset = PROPERTIES[i];

				// Inner logic for multiple column restriction values is here
				if (restrictions.containsKey("PropertyName"))  { 
					List<String> valueList = restrictions.get("PropertyName");  // inner value list, "or" logic is used here
					Iterator< String > valueListIter = valueList.iterator();
					// If none of the inner values matches, the row is restricted
					boolean bRestrict = true;
					while (valueListIter.hasNext()) {
						String value = valueListIter.next();
						if (rowset._propertyName.equals(value)) {   
							bRestrict = false;
							break;  
						}
					}
					if (bRestrict)
						continue; 
				}

				// Only the Value column is escaped. The other columns come from the constant table
				// above and must not contain markup characters.
				data.append("<row xmlns=\"" + getSchemaNS() + "\">");
				data.append("<PropertyName>" + rowset._propertyName + "</PropertyName>");
				data.append("<PropertyDescription>" + rowset._propertyDesc + "</PropertyDescription>");
				data.append("<PropertyType>" + rowset._propertyType + "</PropertyType>");
				data.append("<PropertyAccessType>" + rowset._propertyAccessType + "</PropertyAccessType>");
				data.append("<IsRequired>" + rowset._isRequired + "</IsRequired>");
				data.append("<Value>" + escapeXml(rowset._value) + "</Value>");				
				data.append("</row>");
			}
		} else if (_requestType.equals("DISCOVER_SCHEMA_ROWSETS")) {
			class SCHEMA_ROWSET {
				String _schemaName;
				String _schemaGuid;
				String _restrictions;
				String _description;

				public SCHEMA_ROWSET(String schemaName, String schemaGuid, String restrictions, String description) {
					_schemaName = schemaName;
					_schemaGuid = schemaGuid;
					_restrictions = restrictions;
					_description = description;
				}
			};

			// The Restrictions column holds raw XML fragments and is appended unescaped, so each
			// fragment appears in the result as a child element. Passing it through escapeXml
			// would turn it into plain text.
			SCHEMA_ROWSET[] SCHEMAS = {
					new SCHEMA_ROWSET("DISCOVER_DATASOURCES", "", "<DataSourceName type=\"string\" />", "Returns a list of XML for Analysis data sources available on the server or Web Service."),
					new SCHEMA_ROWSET("DISCOVER_PROPERTIES", "", "<PropertyName type=\"string\" />", "Returns a list of information and values about the requested properties that are supported by the specified data source provider."),
					new SCHEMA_ROWSET("DISCOVER_SCHEMA_ROWSETS", "", "<SchemaName type=\"string\" />", "Returns the names, values, and other information of all supported RequestType enumeration values."),
					new SCHEMA_ROWSET("DISCOVER_ENUMERATORS", "", "<EnumName type=\"string\" />", "Returns a list of names, data types, and enumeration values for enumerators supported by the provider of a specific data source."),
					new SCHEMA_ROWSET("DISCOVER_KEYWORDS", "", "<Keyword type=\"string\" />", "Returns an XML list of keywords reserved by the provider."),
					new SCHEMA_ROWSET("DISCOVER_LITERALS", "", "<LiteralName type=\"string\" />", "Returns information about literals supported by the provider."),
					new SCHEMA_ROWSET("STOREDPROCESS_PARAMETERS", "{F43A2DE6-1E14-48ee-8CAE-8AAB564BBC56}", "<StoredProcessName type=\"string\" />", "Returns parameter information for stored processes."),
			};

			// Inner logic for multiple column restriction values is here
			Map< String, List< String > > restrictions = _restrictions.getMap();
			// The rows are written in table order, filtered by the SchemaName values with OR
			// logic.
			for (int i=0; i < SCHEMAS.length; i++) {
				SCHEMA_ROWSET rowset = SCHEMAS[i];

				if (restrictions.containsKey("SchemaName")) {  
					List<String> valueList = restrictions.get("SchemaName");  // inner value list, "or" logic is used here
					Iterator< String > valueListIter = valueList.iterator();
					// If none of the inner values matches, the row is restricted
					boolean bRestrict = true;
					while (valueListIter.hasNext()) {
						String value = valueListIter.next();
						if (rowset._schemaName.equals(value)) {   
							bRestrict = false;
							break;  
						}
					}
					if (bRestrict)
						continue; 
				}

				data.append("<row xmlns=\"" + getSchemaNS() + "\">");
				data.append("<SchemaName>" + rowset._schemaName + "</SchemaName>");
				data.append("<SchemaGuid>" + rowset._schemaGuid + "</SchemaGuid>");
				data.append("<Restrictions>" + rowset._restrictions + "</Restrictions>");
				data.append("<Description>" + rowset._description + "</Description>");				
				data.append("</row>");
			}
		} else if (_requestType.equals("DISCOVER_ENUMERATORS")) {
			// No rows are returned
		} else if (_requestType.equals("DISCOVER_KEYWORDS")) {
			// No rows are returned
		} else if (_requestType.equals("DISCOVER_LITERALS")) {
			// No rows are returned
		} else if (_requestType.equals("STOREDPROCESS_PARAMETERS")) {
			StoredProcessFilter filter = new StoredProcessFilter();
			filter.addKeyword ("XMLA Web Service");
			List< StoredProcessInterface> spList = informationService.searchProtocols(sessionCtx.getUserContext(), _protocols, filter );

			Map< String, List< String > > restrictions = _restrictions.getMap();
			Iterator< StoredProcessInterface > spIter = spList.iterator();
			while(spIter.hasNext()) {
				StoredProcessInterface spm = spIter.next(); 
				String storedProcessName = spm.getName();
				String displayPath = storedProcessName;
				try {
					PathUrl pathUrl = spm.getPathUrl();
					if(pathUrl != null) {
						storedProcessName = pathUrl.toString();
						displayPath = pathUrl.getDisplayPath();
					}
				}
				catch (ServiceException se) {
					// Ignore this exception, the name property is returned in this case.
				}
				catch (RemoteException re) {
					// Ignore this exception, the name property is returned in this case.
				}

				// Inner logic for multiple column restriction values is here

				if (restrictions.containsKey("StoredProcessName"))  { 
					// A value matches either the repository path or the display path.
					List<String> valueList = restrictions.get("StoredProcessName");  // inner value list, "or" logic is used here
					Iterator< String > valueListIter = valueList.iterator();
					// If none of the inner values matches, the stored process is restricted
					boolean bRestrict = true;
					while (valueListIter.hasNext()) {
						String value = valueListIter.next();
						if (storedProcessName.equals(value) || displayPath.equals(value)) { // restrict on repository or workspace path
							bRestrict = false;
							break;  
						}
					}
					if (bRestrict)
						continue;
				}

				// Skip the package capable stored processes because they are not supported
				if (spm.isPackageCapable()) {
					// Package-capable stored processes are left out of this listing, whereas
					// DISCOVER_DATASOURCES still lists them with a warning description.
					LOG.warn(MessageFormat.format(rb.getString("Discover.streaming.not.enabled.fmt.txt"), storedProcessName));  
					continue;
				}
				else if (Util.is92WorkspaceServer(spm)) {
					; // Streaming OK
				} else if (Util.isStreamCapable(spm)) {
					; // Streaming OK
				}
				else {  
					LOG.warn(MessageFormat.format(rb.getString("Discover.streaming.not.enabled.fmt.txt"), storedProcessName));
					continue;   
				}  
				// Any output parameter excludes the stored process.
				if (spm.getOutputParameters().size() > 0) {
					LOG.warn(MessageFormat.format(rb.getString("Discover.unsupported.feature.OutputParameters.warning.fmt.txt"), storedProcessName));
					continue;
				}

				// Skip the stored process if there's any data source other than XMLStream
				boolean unsupported_datasource = false;
				Iterator<GenericStream> streamsIter = Util.getDataSources(spm).iterator();
				while(streamsIter.hasNext()) {
					GenericStream stream = streamsIter.next();
					if(! (stream instanceof XMLStream))  {
						unsupported_datasource = true;
						break;
					}
				}
				// An unsupported data source takes this branch instead of continue. The row is
				// still skipped, but the warning is the only output for it.
				if (unsupported_datasource) { // need to skip the processing below for this stored process
					LOG.warn(MessageFormat.format(rb.getString("Discover.unsupported.feature.GenericDataSources.warning.fmt.txt"), storedProcessName));
				} else {

					// Skip stored processes with data targets, source tables or target tables
					if (Util.getDataTargets(spm).size() > 0) {
						LOG.warn(MessageFormat.format(rb.getString("Discover.unsupported.feature.DataTargets.warning.fmt.txt"), storedProcessName));
						continue;
					}
					if (Util.getSourceTables(spm).size() > 0) {
						LOG.warn(MessageFormat.format(rb.getString("Discover.unsupported.feature.SourceTables.warning.fmt.txt"), storedProcessName));
						continue;
					}
					if (Util.getTargetTables(spm).size() > 0) {
						LOG.warn(MessageFormat.format(rb.getString("Discover.unsupported.feature.TargetTables.warning.fmt.txt"), storedProcessName));
						continue;
					}

					// Logic for writing the output is here
					data.append("<row xmlns=\"" + getSchemaNS() + "\">");				
					data.append("<StoredProcessName>" + escapeXml(storedProcessName) + "</StoredProcessName>"); 
					data.append("<Parameters>");

					// Read the prompt definitions of the stored process
					OMRPromptGroupInterface prompts = (OMRPromptGroupInterface)spm.getPrompt();
					PromptGroupInterface promptGroup = prompts.getPromptGroup();

					List<PromptDefinitionInterface> promptDefs = promptGroup.getPromptDefinitions(true);
					PromptDefinitionInterface[] parmList = promptDefs.toArray(new PromptDefinitionInterface[0]);
					for (int i = 0; i < parmList.length; i++) {
						// Only visible, non-fixed prompts are reported
						if ((!parmList[i].isHidden()) && (!parmList[i].isFixed())) {
							String parmName = parmList[i].getPromptName();
							// The description uses the server's default locale, not one taken from
							// the request.
							String parmDesc = parmList[i].getPromptDescription(Locale.getDefault());						
							String parmRequired = String.valueOf(parmList[i].isRequired());
							String parmDefault = "";
							if (parmList[i].isDefaultValueSet() &&
									(parmList[i].getDefaultValue() != null)) {
								Object defValue = parmList[i].getDefaultValue();
								if (defValue instanceof java.awt.Color) {
									java.awt.Color color = (java.awt.Color) defValue;
									// Example: new Color(255, 0, 0) gives "Color [R=255, G=0,
									// B=0]". Alpha is not included.
									parmDefault = String.format("Color [R=%d, G=%d, B=%d]", 
											color.getRed(),
											color.getGreen(),
											color.getBlue());
								} else {
									// toString always works because of Object
									parmDefault = defValue.toString();
								}
							}
							// "String" stays the type for any definition not matched below. The
							// first instanceof branch that matches wins.
							String parmType = "String";
							if (parmList[i] instanceof TextDefinitionInterface) {
								TextDefinitionInterface def = (TextDefinitionInterface)parmList[i];
								// To be a Multi-line Text, getAllowMultipleLines() must be true
								if (def.isAllowMultipleLines()==true)
									parmType = "Multi-line Text";

								// To be a Boolean, SelectionType must be DROP_DOWN, and
								// 2 choices are exposed - true and false
								ValueProviderInterface provider = def.getValueProvider();
								// Boolean detection needs all of these: a non-null
								// StaticValueProvider, user-entered values not allowed, single
								// selection, and a List result from getValues.
								if ((provider != null) && (def.isAllowUserValues() == false) &&
										(provider instanceof StaticValueProvider)) {
									try {
										Object o = provider.getValues(java.util.Locale.getDefault());
										if (o instanceof java.util.List<?>) {
											java.util.List<?> l = (java.util.List<?>) o;
											if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION &&
													l.size() == 2) {
												ValueItem vi1 = null;
												ValueItem vi2 = null;

												o = l.get(0);
												if (o instanceof ValueItem)
													vi1 = (ValueItem) o;

												o = l.get(1);
												if (o instanceof ValueItem)
													vi2 = (ValueItem) o;

												if (vi1 != null && vi2 != null) {
													Object v1 = vi1.getValue();
													Object v2 = vi2.getValue();

													// A prompt counts as Boolean only when it has
													// exactly two ValueItems whose values read "true"
													// and "false", in either order. The comparison is
													// case-sensitive, so "True" and "False" leave the
													// type as String. Because this assignment runs last,
													// it overrides "Multi-line Text".
													if ((v1.toString().equals("true") && v2.toString().equals("false")) ||
														(v1.toString().equals("false") && v2.toString().equals("true")))
														parmType = "Boolean";
												}
											}
										}
									} catch (ValueProviderException e) {
										// If we can't get to the value provider, assume a String
										e.printStackTrace();
									}
								}
							} else if (parmList[i] instanceof IntegerDefinitionInterface) {
								parmType = "Integer";
							} else if (parmList[i] instanceof DoubleDefinitionInterface) {
								parmType = "Float";
							} else if (parmList[i] instanceof DateDefinitionInterface) {
								DateDefinitionInterface def = (DateDefinitionInterface)parmList[i];
								DateTypes dateType = def.getDateType();
								// Only TIME and TIMESTAMP get their own names. Every other date
								// type is reported as Date.
								if ((dateType).equals(DateTypes.TIME))
									parmType = "Time";
								else if ((dateType).equals(DateTypes.TIMESTAMP))
									parmType = "Timestamp";
								else
									parmType = "Date";
							} else if (parmList[i] instanceof ColorDefinitionInterface) {
								parmType = "Color";
							}
							data.append("<Parameter>");
							data.append("<Name>" + escapeXml(parmName) + "</Name>");
							data.append("<Description>" + escapeXml(parmDesc) + "</Description>");
							data.append("<Type>" + parmType + "</Type>");
							data.append("<Required>" + parmRequired + "</Required>");
							data.append("<Default>" + escapeXml(parmDefault)  + "</Default>");
							data.append("</Parameter>");
						}
					}  // for
					data.append("</Parameters>");
					data.append("<Streams>");
					// A fresh iterator is needed because the earlier one was consumed or broken
					// out of. Every stream reaching this point is an XMLStream.
					streamsIter = Util.getDataSources(spm).iterator();
					while(streamsIter.hasNext()) {
						GenericStream stream = streamsIter.next();
						data.append("<Stream>");
						data.append("<Name>" + escapeXml(stream.getFileref()) + "</Name>");
						data.append("<Description>" + escapeXml(stream.getDescription()) + "</Description>");
						data.append("</Stream>");
					}
					data.append("</Streams>");
					data.append("</row>"); 

				} // if supported data sources found
			}  // eof while
		}  // eof else

		return data.toString();
	}

	/**
	 * A null input becomes an empty string. All five predefined XML entities are escaped, so the
	 * result can sit in element text or a double-quoted attribute. Example: a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return "";
		// The capacity is only a starting size. The builder grows when entities lengthen the text.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
