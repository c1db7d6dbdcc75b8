<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="org.apache.commons.lang.StringEscapeUtils"
%><%-- The logoff page (LogoutController), with the texts CustomizationFilter sets. --%><!DOCTYPE html>
<html>
<head><title>Logged Off</title></head>
<body>
<h1>Logged Off</h1>
<% if (Boolean.TRUE.equals(request.getAttribute("sas_svcs_logon_TimedOut"))) { %>
<p id="timedOut">Your session timed out.</p>
<% } %>
<p>You have logged off.</p>
<% if (Boolean.TRUE.equals(request.getAttribute("sas_svcs_logon_DisplayCustomLogoffMessage"))) { %>
<p id="customLogoffMessage">Thank you for using this system.</p>
<% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("sas_svcs_logon_DisplayLogoffSecurityMessage"))) { %>
<p id="logoffSecurityMessage">For security, close all browser windows.</p>
<% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("sas_svcs_logon_LogonAgain"))) { %>
<p><a id="logonAgain" href="${StringEscapeUtils.escapeHtml(sas_svcs_logon_LogonUrl)}">Log on again</a></p>
<% } %>
</body>
</html>
