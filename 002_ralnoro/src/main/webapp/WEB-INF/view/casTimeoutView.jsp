<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="org.apache.commons.lang.StringEscapeUtils"
%><%-- The session-timeout page (TimeoutController), with the texts CustomizationFilter sets. --%><!DOCTYPE html>
<html>
<head><title>Session Timed Out</title><script>var params = '${params}';</script></head>
<body>
<h1>Session Timed Out</h1>
<p>Your session timed out.</p>
<% if (Boolean.TRUE.equals(request.getAttribute("sas_svcs_logon_DisplayCustomTimeoutMessage"))) { %>
<p id="customTimeoutMessage">Sessions end after a period without use.</p>
<% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("sas_svcs_logon_DisplayTimeoutSecurityMessage"))) { %>
<p id="timeoutSecurityMessage">For security, close all browser windows.</p>
<% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("sas_svcs_logon_LogonAgainFromTimeout"))) { %>
<p><a id="logonAgain" href="${StringEscapeUtils.escapeHtml(sas_svcs_logon_LogonUrl)}">Log on again</a></p>
<% } %>
</body>
</html>
