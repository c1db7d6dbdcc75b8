package com.ralnoro.web.services.maker;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.namespace.QName;

/**
 * Names of the WSDL and schema parts generated for a web service.
 * The Response, Result and Parameters names must match what the
 * invoker reads and writes.
 */
class Util {

	/**
	 * Formats xs:time values (in UTC, like the timestamps the services parse).
	 */
	static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");
	static {
		TIME_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	static String getElementNameForResponse(String operationName) {
		return operationName + MakerConstants.XML_ELEMENT_RESPONSE;
	}

	static String getElementNameForResult(String operationName) {
		return operationName + MakerConstants.XML_ELEMENT_RESULT;
	}

	static String getParametersElementName(String operationName) {
		return operationName + MakerConstants.XML_ELEMENT_PARAMETERS_CAP;
	}

	static String getStreamsTypeName(String operationName) {
		return operationName + MakerConstants.XML_ELEMENT_STREAMS_CAP;
	}

	static String getSourceTablesTypeName(String operationName) {
		return operationName + MakerConstants.XML_ELEMENT_SOURCE_TABLES_CAP;
	}

	static String getTargetTablesTypeName(String operationName) {
		return operationName + MakerConstants.XML_ELEMENT_TARGET_TABLES_CAP;
	}

	static String getHelperTypeName(String promptName) {
		return promptName + MakerConstants.HELPER_TYPE_SUFFIX;
	}

	/**
	 * @return a namespace prefix for the schema of the n-th input or output stream
	 */
	static String getNamespacePrefixForStream(int n, boolean isInputStream) {
		return (isInputStream ? "in" : "out") + n;
	}

	static QName getBindingName(String targetNamespace, String serviceName) {
		return new QName(targetNamespace, serviceName + MakerConstants.WSDL_BINDING_SUFFIX);
	}

	static QName getQNameForPortType(String targetNamespace, String serviceName) {
		return new QName(targetNamespace, serviceName + MakerConstants.PORT_TYPE_SUFFIX);
	}

	static String getPortName(String serviceName) {
		return serviceName + MakerConstants.PORT_SUFFIX;
	}
}
