/*
 * Collects the fixed strings and qualified names used to build WSDL and XML Schema documents and
 * to read and write request, response, fault and attachment XML. Every member is a public static
 * final field, so the class keeps no mutable state and needs no instance or call order; the QName
 * fields and LINE_END are computed once, when the class is loaded. Some values are derived from
 * others, such as the four SOAP QNames built from SOAP_NS. The WEBSERVICEMAKER_NS tags near the
 * end repeat local names that also appear as plain XML_ELEMENT strings, so renaming one does not
 * rename the other.
 */
package com.ralnoro.web.services.maker;

import javax.xml.namespace.QName;

/**
 * The MakerConstants class defines the constants used during Web service creation.
 */
public class MakerConstants
{

	/**
	 * Property key, not a namespace URI; compare it with PROPERTY_NAME_NAMESPACE_BASE, which is a
	 * separate key.
	 */
	public static final String GS_NAMESPACE_PROP_NAME = "Namespace";

	/**
	 * Namespace of the WSDL 1.1 SOAP binding extension elements. SOAP_BINDING, SOAP_OPERATION,
	 * SOAP_BODY and SOAP_ADDRESS all take their namespace from it, so changing it moves all four.
	 */
	public static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";

	/**
	 * Transport URI for SOAP over HTTP, as defined by the SOAP 1.1 binding for WSDL.
	 */
	public static final String SOAP_HTTP_TRANSPORT = "http://schemas.xmlsoap.org/soap/http";

	/**
	 * Together with SOAP_BODY_USE ("literal"), this gives the document/literal binding style.
	 */
	public static final String SOAP_BINDING_DOC_STYLE = "document";

	public static final String PORT_TYPE_SUFFIX = "PortType";

	public static final String PORT_SUFFIX = "Port";

	public static final String HELPER_TYPE_SUFFIX = "Type";

	public static final String SOAP_BODY_USE = "literal";

	/**
	 * Matches one of the three XML Schema processContents values (strict, lax, skip); with lax,
	 * content is validated only where a declaration for it is found.
	 */
	public static final String STREAM_CONTENT_PROCESS_MODEL = "lax";

	public static final String TARGET_NS_PREFIX = "tns";

	public static final String DEFAULT_DYNAMIC_NS = "http://www.ralnoro.com/xml/namespace/biwebservices";

	/**
	 * Local part "binding" in the SOAP namespace; WSDL_BINDING_ELEMENT_NAME has the same local
	 * name but belongs to WSDL_NS, so the two are different elements.
	 */
	public static final QName SOAP_BINDING = new QName(SOAP_NS, "binding");

	public static final QName SOAP_OPERATION = new QName(SOAP_NS, "operation");

	public static final QName SOAP_BODY = new QName(SOAP_NS, "body");

	public static final QName SOAP_ADDRESS = new QName(SOAP_NS, "address");

	/**
	 * Chosen when the class loads from the result of Helper.isWindowsOS(): CRLF when it returns
	 * true, LF otherwise. Later changes to the environment do not change this value.
	 */
	public static final String LINE_END = Helper.isWindowsOS() ? "\r\n" : "\n";

	public static final String WEBSERVICEMAKER_NS = "http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2";

	public static final String PACKAGE_NS = "http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2";

	public static final String PACKAGE_NS_PREFIX = "p";

	public static final String TMP_DIR_TYPE_MAKE = "make";

	public static final String TMP_DIR_TYPE_REMOVE = "remove";

	/**
	 * Property key for the base namespace; DEFAULT_NS_BASE below is the value that goes with it.
	 */
	public static final String PROPERTY_NAME_NAMESPACE_BASE = "BaseNamespace";

	public static final String DEFAULT_NS_BASE = "http://tempuri.org";

	public static final String PROPERTY_NAME_ATTACHMENT_CONFORMANCE = "AttachmentConformance";

	/**
	 * The two allowed values for the AttachmentConformance property. They are lower case, and
	 * String.equals is case-sensitive.
	 */
	public static final String ATTACHMENT_CONFORMANCE_MTOM = "mtom";

	public static final String ATTACHMENT_CONFORMANCE_SWA = "swa";

	/**
	 * Namespace of the WS-I Attachments Profile swaRef type, bound to SWAREF_NS_PREFIX ("ref").
	 */
	public static final String SWAREF_NS = "http://ws-i.org/profiles/basic/1.1/xsd";

	public static final String SWAREF_NS_PREFIX = "ref";

	public static final String PROPERTY_NAME_MTOM_OPTIMIZED_THRESHOLD = "AttachmentOptimizedThreshold";

	/**
	 * Default for the AttachmentOptimizedThreshold property, stored as an int.
	 */
	public static final int DEFAULT_OPTIMIZED_THRESHOLD = 2048;

	/**
	 * Property keys for switching schema validation on, separately for requests and responses.
	 */
	public static final String PROPERTY_NAME_VALIDATE_REQUEST = "ValidateRequestWithSchema";

	public static final String PROPERTY_NAME_VALIDATE_RESPONSE = "ValidateResponseWithSchema";

	/**
	 * Local element names read from incoming maker requests; the matching QName fields near the
	 * end of the class repeat several of them with WEBSERVICEMAKER_NS attached.
	 */
	public static final String XML_ELEMENT_OMRURI = "omrURI";

	public static final String XML_ELEMENT_OMRUSERID = "omrUserID";

	public static final String XML_ELEMENT_OMRPASSWORD = "omrPassword";

	public static final String XML_ELEMENT_STOREDPROCESSPATHS = "storedProcessPaths";

	public static final String XML_ELEMENT_SERVICENAME = "serviceName";

	public static final String XML_ELEMENT_SERVICENAMESPACE = "serviceNamespace";

	public static final String XML_ELEMENT_KEYWORDS = "keywords";

	public static final String XML_ELEMENT_PUBLISHMETADATA = "publishMetadata";

	public static final String XML_ELEMENT_STRING = "string";

	public static final String XML_ELEMENT_MAKEWEBSERVICE_RESPONSE = "MakeWebServiceResponse";

	public static final String XML_ELEMENT_MAKEWEBSERVICE_RESULT = "MakeWebServiceResult";

	public static final String XML_ELEMENT_LISTWEBSERVICES_RESPONSE = "ListWebServicesResponse";

	public static final String XML_ELEMENT_LISTWEBSERVICES_RESULT = "ListWebServicesResult";

	public static final String XML_ELEMENT_REMOVEWEBSERVICE_RESPONSE = "RemoveWebServiceResponse";

	public static final String XML_ELEMENT_FAULTEXCEPTION = "Fault";

	public static final String XML_ELEMENT_EXCEPTIONMESSAGE = "Exception";

	public static final String XML_ELEMENT_PARAMETERS = "parameters";

	/**
	 * Each *_CAP constant differs from its partner only in the case of the first letter. XML names
	 * are case-sensitive, so the two name different elements and cannot be swapped.
	 */
	public static final String XML_ELEMENT_PARAMETERS_CAP = "Parameters";

	public static final String XML_ELEMENT_STREAMS = "streams";

	public static final String XML_ELEMENT_STREAMS_CAP = "Streams";

	public static final String XML_ELEMENT_SOURCE_TABLES = "sourceTables";

	public static final String XML_ELEMENT_SOURCE_TABLES_CAP = "SourceTables";

	public static final String XML_ELEMENT_TARGET_TABLES = "targetTables";

	public static final String XML_ELEMENT_TARGET_TABLES_CAP = "TargetTables";

	public static final String XML_ELEMENT_TABLES = "Tables";

	public static final String XML_ELEMENT_SERVER_TABLE = "ServerTable";

	public static final String XML_ELEMENT_CLIENT_TABLE = "ClientTable";

	public static final String XML_ELEMENT_SOURCE_CLIENT_TABLE = "SourceClientTable";

	public static final String XML_ELEMENT_TARGET_CLIENT_TABLE = "TargetClientTable";

	public static final String XML_ELEMENT_LIBNAME = "Libname";

	public static final String XML_ELEMENT_MEMBERNAME = "Membername";

	public static final String XML_ELEMENT_XMLLIBNAME_OPTIONS = "XmlLibnameOptions";

	public static final String XML_ELEMENT_RESPONSE = "Response";

	public static final String XML_ELEMENT_RESULT = "Result";

	public static final String XML_ELEMENT_STREAM = "Stream";

	public static final String XML_ELEMENT_VALUE = "Value";

	public static final String XML_ELEMENT_PACKAGE = "Package";

	public static final String XML_ELEMENT_ENTRIES = "Entries";

	public static final String XML_ELEMENT_ENTRY = "Entry";

	public static final String XML_ELEMENT_HTMLENTRY = "HtmlEntry";

	public static final String XML_ELEMENT_HTMLITEM = "HtmlItem";

	/**
	 * Written entirely in upper case, unlike the other element names around it.
	 */
	public static final String XML_ELEMENT_TABLE = "TABLE";

	public static final String XML_ELEMENT_TYPE_STRING = "String";

	public static final String XML_ELEMENT_TYPE_STRINGARRAY = "StringArray";

	/**
	 * Uses "Int", while the matching range type below is spelled out as "IntegerRange".
	 */
	public static final String XML_ELEMENT_TYPE_INTEGER = "Int";

	public static final String XML_ELEMENT_TYPE_INTEGERARRAY = "IntArray";

	public static final String XML_ELEMENT_TYPE_DOUBLE = "Double";

	public static final String XML_ELEMENT_TYPE_DOUBLEARRAY = "DoubleArray";

	public static final String XML_ELEMENT_TYPE_DATE = "Date";

	public static final String XML_ELEMENT_TYPE_DATEARRAY = "DateArray";

	public static final String XML_ELEMENT_TYPE_INTEGERRANGE = "IntegerRange";

	public static final String XML_ELEMENT_TYPE_DOUBLERANGE = "DoubleRange";

	public static final String XML_ELEMENT_TYPE_DATERANGE = "DateRange";

	public static final String XML_ELEMENT_TYPE_ITEM = "Item";

	/**
	 * These differ from LowerBound and UpperBound below only in the case of their first letter;
	 * both spellings exist as separate element names.
	 */
	public static final String XML_ELEMENT_TYPE_LOWERBOUND_DOTNET = "lowerBound";

	public static final String XML_ELEMENT_TYPE_UPPERBOUND_DOTNET = "upperBound";

	public static final String XML_ELEMENT_TYPE_LOWERBOUND = "LowerBound";

	public static final String XML_ELEMENT_TYPE_UPPERBOUND = "UpperBound";

	public static final String XML_ELEMENT_TYPE_DATASOURCEITEM = "DataSourceItem";

	public static final String XML_ELEMENT_TYPE_DATASOURCEITEM_PATH = "Path";

	public static final String XML_ELEMENT_TYPE_DATASOURCEITEM_NAME = "ItemName";

	public static final String XML_ELEMENT_TYPE_OLAPMEMBER = "OlapMember";

	public static final String XML_ELEMENT_TYPE_OLAPMEMBER_UNIQUENAME = "UniqueName";

	public static final String XML_ELEMENT_TYPE_OLAPMEMBER_LABEL = "Label";

	public static final String XML_TYPE_TARGET_TABLE = "targetTable";

	public static final String XML_ATTRIBUTE_NAME = "name";

	public static final String XML_ATTRIBUTE_CONTENTTYPE = "contentType";

	public static final String XML_ATTRIBUTE_DESCRIPTION = "description";

	public static final String XML_ATTRIBUTE_ABSTRACT = "abstract";

	public static final String XML_ATTRIBUTE_NAMEVALUES = "nameValues";

	public static final String XML_ATTRIBUTE_TYPE = "type";

	public static final String XML_ATTRIBUTE_HTMLTYPE = "htmlType";

	public static final String XML_ATTRIBUTE_LIBRARYMEMBERNAME = "libraryMemberName";

	public static final String XML_ATTRIBUTE_REFERENCE = "reference";

	/**
	 * Single-letter attribute names, one for each color channel.
	 */
	public static final String XML_ATTRIBUTE_COLOR_RED = "r";

	public static final String XML_ATTRIBUTE_COLOR_GREEN = "g";

	public static final String XML_ATTRIBUTE_COLOR_BLUE = "b";

	public static final String XML_ATTRIBUTE_MINVAL = "minValue";

	public static final String XML_ATTRIBUTE_MAXVAL = "maxValue";

	/**
	 * Same text as the local parts of FAULTCODE_ATTR and MESSAGE_ATTR; those QNames are built from
	 * literals, so changing these strings does not update them.
	 */
	public static final String XML_ATTRIBUTE_CODE = "code";

	public static final String XML_ATTRIBUTE_MESSAGE = "message";

	// Attachment Entry types
	public static final String ATTACHMENT_ENTRY_TYPE_HTML = "HTML";
	/**
	 * Entry type codes are upper-case strings.
	 */
	public static final String ATTACHMENT_ENTRY_TYPE_BINARYFILE = "BINARYFILE";
	public static final String ATTACHMENT_ENTRY_TYPE_TEXTFILE = "TEXTFILE";
	public static final String ATTACHMENT_ENTRY_TYPE_LIBRARYMEMBER = "LIBRARYMEMBER";
	public static final String ATTACHMENT_ENTRY_TYPE_REFERENCE = "REFERENCE";
	public static final String ATTACHMENT_ENTRY_TYPE_VIEWER = "VIEWER";
	/**
	 * The value is "NESTEDPACKAGE" rather than "PACKAGE", so code should compare against this
	 * constant, not against a literal made from its name.
	 */
	public static final String ATTACHMENT_ENTRY_TYPE_PACKAGE = "NESTEDPACKAGE";

	// Attachment HTML Entry types
	public static final String ATTACHMENT_HTML_ENTRY_TYPE_FRAME = "FRAME";
	/**
	 * HTML entry subtypes; every companion kind carries the suffix "_COMPANION".
	 */
	public static final String ATTACHMENT_HTML_ENTRY_TYPE_BODY = "BODY";
	public static final String ATTACHMENT_HTML_ENTRY_TYPE_COMPANION_MISC = "MISC_COMPANION";
	public static final String ATTACHMENT_HTML_ENTRY_TYPE_COMPANION_BODY = "BODY_COMPANION";
	public static final String ATTACHMENT_HTML_ENTRY_TYPE_COMPANION_CONTENTS = "CONTENTS_COMPANION";
	public static final String ATTACHMENT_HTML_ENTRY_TYPE_COMPANION_FRAME = "FRAME_COMPANION";
	public static final String ATTACHMENT_HTML_ENTRY_TYPE_COMPANION_PAGE = "PAGE_COMPANION";

	// Attachment Viewer Entry types
	public static final String ATTACHMENT_VIEWER_ENTRY_TYPE_TEXT = "TEXT";
	/**
	 * Same string as ATTACHMENT_ENTRY_TYPE_HTML, so the value alone cannot tell a viewer subtype
	 * from an entry type; the surrounding context has to decide which set applies.
	 */
	public static final String ATTACHMENT_VIEWER_ENTRY_TYPE_HTML = "HTML";

	public static final String WSDL_BINDING_SUFFIX = "SoapBinding";

	/**
	 * The WSDL 1.1 namespace, which the binding and types element names below belong to.
	 */
	public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

	public static final String WSDL_BINDING_ELEMENT_NAME = "binding";

	public static final String WSDL_TYPES_ELEMENT_NAME = "types";

	/**
	 * Local names only, with no namespace or prefix attached.
	 */
	public static final String XMLSCHEMA_SCHEMA_ELEMENT_NAME = "schema";

	public static final String XMLSCHEMA_TARGETNAMESPACE_ATTRIBUTE_NAME = "targetNamespace";

	public static final String XMLSCHEMA_ELEMENT = "element";

	/**
	 * Built-in XML Schema type names in their lower-case schema spelling, for example "string",
	 * where the XML_ELEMENT_TYPE_ names above use "String".
	 */
	public static final String XMLSCHEMA_TYPE_STRING = "string";

	public static final String XMLSCHEMA_TYPE_INTEGER = "int";

	public static final String XMLSCHEMA_TYPE_DOUBLE = "double";

	public static final String XMLSCHEMA_TYPE_DATE = "date";

	public static final String XMLSCHEMA_TYPE_TIME = "time";

	public static final String XMLSCHEMA_TYPE_DATETIME = "dateTime";

	public static final String XMLSCHEMA_TYPE_BOOLEAN = "boolean";

	/**
	 * The XML Schema value that allows maxOccurs to repeat without any upper limit.
	 */
	public static final String XMLSCHEMA_MAXOCCURS_UNBOUNDED = "unbounded";

	/**
	 * Two hyphens, not one, so a string holding a single hyphen does not contain this delimiter.
	 */
	public static final String TYPE_RANGE_DELIMETER = "--";

	public static final String BIWS_KEYWORD = "BIWS4J";

	public static final String WIP_KEYWORD = "WIP";

	public static final String WEBSERVICEMAKER_REGISTERED_SERVICENAME = "WebServiceMaker";

	/**
	 * The XML Schema instance namespace; with NIL_ATTRIBUTE_NAME it forms the standard xsi:nil
	 * attribute.
	 */
	public static final String XMLSCHEMA_INSTANCE_NS = "http://www.w3.org/2001/XMLSchema-instance";

	public static final String NIL_ATTRIBUTE_NAME = "nil";

	public static final String MISSING_ATTRIBUTE_NAME = "missing";

	/**
	 * Twenty-eight one-character missing-value markers: a dot, each letter A through Z, and an
	 * underscore.
	 */
	public static final String MISSING_VALUE_DOT = ".";

	public static final String MISSING_VALUE_A = "A";

	public static final String MISSING_VALUE_B = "B";

	public static final String MISSING_VALUE_C = "C";

	public static final String MISSING_VALUE_D = "D";

	public static final String MISSING_VALUE_E = "E";

	public static final String MISSING_VALUE_F = "F";

	public static final String MISSING_VALUE_G = "G";

	public static final String MISSING_VALUE_H = "H";

	public static final String MISSING_VALUE_I = "I";

	public static final String MISSING_VALUE_J = "J";

	public static final String MISSING_VALUE_K = "K";

	public static final String MISSING_VALUE_L = "L";

	public static final String MISSING_VALUE_M = "M";

	public static final String MISSING_VALUE_N = "N";

	public static final String MISSING_VALUE_O = "O";

	public static final String MISSING_VALUE_P = "P";

	public static final String MISSING_VALUE_Q = "Q";

	public static final String MISSING_VALUE_R = "R";

	public static final String MISSING_VALUE_S = "S";

	public static final String MISSING_VALUE_T = "T";

	public static final String MISSING_VALUE_U = "U";

	public static final String MISSING_VALUE_V = "V";

	public static final String MISSING_VALUE_W = "W";

	public static final String MISSING_VALUE_X = "X";

	public static final String MISSING_VALUE_Y = "Y";

	public static final String MISSING_VALUE_Z = "Z";

	public static final String MISSING_VALUE_UNDERSCORE = "_";

	/**
	 * Numeric character reference for code point zero, a character that XML 1.0 does not allow in
	 * a document.
	 */
	public static final String ENTITY_NULL_CHARACTER = "&#0;";

	/**
	 * The three-argument QName constructor also sets a prefix ("n" here). QName.equals compares
	 * only the namespace URI and the local part, so tags match whatever prefix a document actually
	 * uses.
	 */
	public static final QName LISTWEBSERVICESRESPONSE_TAG = new QName(WEBSERVICEMAKER_NS,
			"ListWebServicesResponse", "n");

	public static final QName LISTWEBSERVICESRESULT_TAG = new QName(WEBSERVICEMAKER_NS, "ListWebServicesResult", "n");

	public static final QName STRING_TAG = new QName(WEBSERVICEMAKER_NS, "string", "n");

	/**
	 * The two-argument constructor leaves the prefix empty; matching still works as for the
	 * prefixed tags.
	 */
	public static final QName SERVICENAME_TAG = new QName(WEBSERVICEMAKER_NS, "serviceName");

	public static final QName REMOVEWEBSERVICERESPONSE_TAG = new QName(WEBSERVICEMAKER_NS,
			"RemoveWebServiceResponse", "n");

	public static final QName STOREDPROCESSPATHS_TAG = new QName(WEBSERVICEMAKER_NS, "storedProcessPaths");

	public static final QName SERVICENAMESPACE_TAG = new QName(WEBSERVICEMAKER_NS, "serviceNamespace");

	public static final QName KEYWORDS_TAG = new QName(WEBSERVICEMAKER_NS, "keywords");

	public static final QName PUBLISHMETADATA_TAG = new QName(WEBSERVICEMAKER_NS, "publishMetadata");

	public static final QName MAKEWEBSERVICERESPONSE_TAG = new QName(WEBSERVICEMAKER_NS, "MakeWebServiceResponse", "n");

	public static final QName MAKEWEBSERVICERESULT_TAG = new QName(WEBSERVICEMAKER_NS, "MakeWebServiceResult", "n");

	/**
	 * Fault and Exception use the prefix "fault" but share WEBSERVICEMAKER_NS with the response
	 * tags.
	 */
	public static final QName FAULT_TAG = new QName(WEBSERVICEMAKER_NS, "Fault", "fault");

	/**
	 * Built without a namespace, which fits unprefixed attributes, since those belong to no
	 * namespace.
	 */
	public static final QName FAULTCODE_ATTR = new QName("code");

	public static final QName EXCEPTION_TAG = new QName(WEBSERVICEMAKER_NS, "Exception", "fault");

	public static final QName MESSAGE_ATTR = new QName("message");

	/**
	 * The xml:lang attribute; the XML namespace is permanently bound to the prefix "xml".
	 */
	public static final QName LANG_ATTR = new QName("http://www.w3.org/XML/1998/namespace", "lang", "xml");

}
