/*
 * Shared names and codes for the XMLA handlers: element and attribute names used to read requests
 * and build responses and faults, namespace strings, Discover request type names, content type
 * codes with their string forms, and numeric codes for authentication mode, property access,
 * provider type, result set format and axis format. Tags declared as plain strings are compared
 * against local names only, while QName tags also carry a namespace.
 */
package com.ralnoro.web.services.xmla;

import javax.xml.namespace.QName;

/**
 * This class contains the constants used in the xmla package.
 *
 */

public class XMLAConstants
{
	public static final String  XMLA_FAULT_SOURCE                  = "SAS XML for Analysis Provider";
	/**
	 * String forms of the fault Error element and its attributes; the same names appear again
	 * below as QNames with no namespace.
	 */
	public static final String  XML_ELEMENT_ERROR                  = "Error";
	public static final String  XML_ATTRIBUTE_ERRORCODE            = "ErrorCode";
	public static final String  XML_ATTRIBUTE_DESCRIPTION          = "Description";
	public static final String  XML_ATTRIBUTE_SOURCE               = "Source";
	public static final String  XML_ATTRIBUTE_HELPFILE             = "HelpFile";
	/**
	 * Namespace and prefix used to qualify fault codes.
	 */
	public static final String  FAULT_CODE_NS                      = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String  FAULT_CODE_PREFIX                  = "env";
	/**
	 * Request type names for Discover, including one for listing stored process parameters.
	 */
	public static final String  DISCOVER_DATASOURCES               = "DISCOVER_DATASOURCES";
	public static final String  DISCOVER_ENUMERATORS               = "DISCOVER_ENUMERATORS";
	public static final String  DISCOVER_KEYWORDS                  = "DISCOVER_KEYWORDS";
	public static final String  DISCOVER_LITERALS                  = "DISCOVER_LITERALS";
	public static final String  DISCOVER_PROPERTIES                = "DISCOVER_PROPERTIES";
	public static final String  DISCOVER_SCHEMA_ROWSETS            = "DISCOVER_SCHEMA_ROWSETS";
	public static final String  STOREDPROCESS_PARAMETERS           = "STOREDPROCESS_PARAMETERS";
	public static final String  XMLA_NS                            = "urn:schemas-microsoft-com:xml-analysis";
	public static final String  XMLA_ROWSET_NS                     = "urn:schemas-microsoft-com:xml-analysis:rowset";
	public static final String  XMLA_ROWSET_SAS_NS                 = "urn:schemas-sas-com:xml-analysis:rowset";
	public static final String  SASSPS_PROVIDER_NAME               = "SASSPS";
	/**
	 * Macro that Execute sets to the content type name unless the type is None.
	 */
	public static final String  SCHEMA_MACRO                       = "_XMLSCHEMA";

	/**
	 * Codes and strings pair by position: 0 with SchemaData, 1 with Schema, 2 with Data and 3 with
	 * None. PropertiesBag maps between them, matching names without case and treating unknown
	 * codes as SchemaData.
	 */
	public static final int     CONTENT_TYPE_SCHEMADATA            = 0; // default contentType value
	public static final int     CONTENT_TYPE_SCHEMA                = 1;
	public static final int     CONTENT_TYPE_DATA                  = 2;
	public static final int     CONTENT_TYPE_NONE                  = 3;
	public static final String  CONTENT_TYPE_SCHEMADATA_STRING     = "SchemaData";
	public static final String  CONTENT_TYPE_SCHEMA_STRING         = "Schema";
	public static final String  CONTENT_TYPE_DATA_STRING           = "Data";
	public static final String  CONTENT_TYPE_NONE_STRING           = "None";

	/**
	 * Each group of int codes starts again at 0, so values are distinct only within one group and
	 * must not be compared across groups.
	 */
	public static final int     AUTHENTICATION_MODE_UNAUTHENTICATED = 0;
	public static final int     AUTHENTICATION_MODE_AUTHENTICATED = 1;
	public static final int     AUTHENTICATION_MODE_INTEGRATED    = 2;

	public static final int     PROPERTY_ACCESS_TYPE_READ         = 0;
	public static final int     PROPERTY_ACCESS_TYPE_WRITE        = 1;
	public static final int     PROPERTY_ACCESS_TYPE_READWRITE    = 2;

	public static final int     PROVIDER_TYPE_TDP                 = 0;
	public static final int     PROVIDER_TYPE_MDP                 = 1;
	public static final int     PROVIDER_TYPE_DMP                 = 2;
	public static final int     PROVIDER_TYPE_DOCSOURCE           = 3;

	public static final int     RESULTSET_FORMAT_TABULAR          = 0;
	public static final int     RESULTSET_FORMAT_MULTIDIM         = 1;

	public static final int     RESULTSET_AXIS_FORMAT_TUPLE       = 0;
	public static final int     RESULTSET_AXIS_FORMAT_CLUSTER     = 1;
	public static final int     RESULTSET_AXIS_FORMAT_CUSTOM      = 2;

	public static final int     MDX_SUPPORT_CORE                  = 0;

	public static final String  XMLA_REGISTERED_SERVICENAME       = "XMLA";

	/**
	 * Response elements carry the prefix n in the XMLA namespace, while the request tags below
	 * have no prefix.
	 */
	public static final QName   DISCOVERRESPONSE_TAG  = new QName(XMLA_NS, "DiscoverResponse", "n");
	public static final QName   RETURN_TAG            = new QName(XMLA_NS, "return", "n");
	public static final String  ROOT_TAG              = "root";

	public static final QName   REQUESTTYPE_TAG       = new QName(XMLA_NS, "RequestType");
	public static final QName   PROPERTIES_TAG        = new QName(XMLA_NS, "Properties");
	/**
	 * PropertyList and RestrictionList are matched by local name only, in PropertiesBag and
	 * RestrictionsBag.
	 */
	public static final String  PROPERTYLIST_TAG      = "PropertyList";
	public static final QName   RESTRICTIONS_TAG      = new QName(XMLA_NS, "Restrictions");
	public static final String  RESTRICTIONLIST_TAG   = "RestrictionList";

	public static final QName   EXECUTERESPONSE_TAG   = new QName(XMLA_NS, "ExecuteResponse", "n");

	public static final QName   COMMAND_TAG           = new QName(XMLA_NS, "Command");
	/**
	 * These four names drive CommandBag; the name attribute is looked up with an empty namespace
	 * on both the command and its children.
	 */
	public static final String  STOREDPROCESS_TAG     = "StoredProcess";
	public static final String  NAME_ATTRIBUTE        = "name";
	public static final String  PARAMETER_TAG         = "Parameter";
	public static final String  STREAM_TAG            = "Stream";

	/**
	 * QName forms of the fault names, with no namespace.
	 */
	public static final QName   ERROR_TAG             = new QName("Error");
	public static final QName   ERRORCODE_ATTR        = new QName("ErrorCode");
	public static final QName   DESCRIPTION_ATTR      = new QName("Description");
	public static final QName   SOURCE_ATTR           = new QName("Source");
	public static final QName   HELPFILE_ATTR         = new QName("HelpFile");

	public static final String  ROWSET_PREFIX         = "r";
}
