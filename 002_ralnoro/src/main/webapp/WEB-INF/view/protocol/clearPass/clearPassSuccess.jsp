<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" import="org.apache.commons.lang.StringEscapeUtils"
%><cas:clearPassResponse xmlns:cas="http://www.yale.edu/tp/cas">
	<cas:clearPassSuccess>
		<cas:userName>${StringEscapeUtils.escapeXml(userName)}</cas:userName>
		<cas:credentials>${StringEscapeUtils.escapeXml(credentials)}</cas:credentials>
	</cas:clearPassSuccess>
</cas:clearPassResponse>
