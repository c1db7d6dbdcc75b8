<%@ page session="false" contentType="text/xml; charset=UTF-8" import="java.util.List,java.util.Map,org.jasig.cas.authentication.Authentication,org.jasig.cas.validation.Assertion,org.apache.commons.lang.StringEscapeUtils" %><%
	List chain = ((Assertion) request.getAttribute("assertion")).getChainedAuthentications();
	Authentication user = (Authentication) chain.get(chain.size() - 1);
	Object pgtIou = request.getAttribute("pgtIou");
%><cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>
	<cas:authenticationSuccess>
		<cas:user><%= StringEscapeUtils.escapeXml(user.getPrincipal().getId()) %></cas:user>
		<cas:attributes><%
	for (Object o : user.getPrincipal().getAttributes().entrySet()) {
		Map.Entry e = (Map.Entry) o; %>
			<cas:<%= e.getKey() %>><%= StringEscapeUtils.escapeXml(String.valueOf(e.getValue())) %></cas:<%= e.getKey() %>><%
	} %>
		</cas:attributes><%
	if (pgtIou != null) { %>
		<cas:proxyGrantingTicket><%= pgtIou %></cas:proxyGrantingTicket><%
	}
	if (chain.size() > 1) { %>
		<cas:proxies><%
		for (int i = chain.size() - 2; i >= 0; i--) { %>
			<cas:proxy><%= StringEscapeUtils.escapeXml(((Authentication) chain.get(i)).getPrincipal().getId()) %></cas:proxy><%
		} %>
		</cas:proxies><%
	} %>
	</cas:authenticationSuccess>
</cas:serviceResponse>
