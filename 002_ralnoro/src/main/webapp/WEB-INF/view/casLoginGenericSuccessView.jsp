<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
%><%-- The login web flow's end without a service. --%><!DOCTYPE html>
<html>
<head><title>Logged On</title></head>
<body><h1>Logged On</h1><p>You have logged on.</p></body>
</html>
