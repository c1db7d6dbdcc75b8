<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" import="org.apache.commons.lang.StringEscapeUtils"
%><cas:clearPassResponse xmlns:cas="http://www.yale.edu/tp/cas">
	<cas:clearPassFailure>${StringEscapeUtils.escapeXml(description)}</cas:clearPassFailure>
</cas:clearPassResponse>
