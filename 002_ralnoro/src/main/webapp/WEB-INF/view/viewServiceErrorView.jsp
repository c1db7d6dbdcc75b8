<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
%><%-- The login web flow's end for a service this logon service does not serve. --%><!DOCTYPE html>
<html>
<head><title>Application Not Allowed</title></head>
<body><h1>Application Not Allowed</h1><p>The application you tried to reach may not use this logon service.</p></body>
</html>
