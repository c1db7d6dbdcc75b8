<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="org.apache.commons.lang.StringEscapeUtils"
%><%@ page import="org.springframework.binding.message.Message,org.springframework.webflow.execution.RequestContext"
%><%-- The logon form of the login web flow, with the texts CustomizationFilter sets. --%><!DOCTYPE html>
<html>
<head><title>${empty sas_svcs_logon_LogonTitle ? 'Log On' : StringEscapeUtils.escapeHtml(sas_svcs_logon_LogonTitle)}</title></head>
<body>
<h1>${empty sas_svcs_logon_LogonTitle ? 'Log On' : StringEscapeUtils.escapeHtml(sas_svcs_logon_LogonTitle)}</h1>
<% if (Boolean.TRUE.equals(request.getAttribute("sas_svcs_logon_DisplayCustomLogonMessage"))) { %>
<p id="customLogonMessage">This system is for the use of authorized users only.</p>
<% } %>
<% for (Message m : ((RequestContext) request.getAttribute("flowRequestContext")).getMessageContext().getAllMessages()) { %>
<p class="error"><%= StringEscapeUtils.escapeHtml(m.getText()) %></p>
<% } %>
<form method="post" action="${pageContext.request.contextPath}/login">
	<p><label>User ID <input type="text" name="username" /></label></p>
	<p><label>Password <input type="password" name="password" /></label></p>
	<input type="hidden" name="lt" value="${loginTicket}" />
	<input type="hidden" name="execution" value="${flowExecutionKey}" />
<% if (request.getAttribute("service") != null) { %>
	<input type="hidden" name="service" value="${StringEscapeUtils.escapeHtml(service.id)}" />
<% } %>
	<button type="submit" name="_eventId" value="submit">Log On</button>
<% if (Boolean.TRUE.equals(request.getAttribute("sas_svcs_logon_AllowsGuest"))) { %>
	<button type="submit" name="_eventId" value="guest">Guest</button>
<% } %>
</form>
</body>
</html>
