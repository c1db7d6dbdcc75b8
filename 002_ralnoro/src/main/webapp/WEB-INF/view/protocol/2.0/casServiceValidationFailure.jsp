<%@ page session="false" contentType="text/xml; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %><cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>
	<cas:authenticationFailure code='<%= request.getAttribute("code") %>'><%= StringEscapeUtils.escapeXml(String.valueOf(request.getAttribute("description"))) %></cas:authenticationFailure>
</cas:serviceResponse>
