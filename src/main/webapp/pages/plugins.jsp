<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><h1>Plug-ins: ${pluginsCategory == 'resourceGroup' ? 'resource groups' : 'resource types'}</h1>
<table border="1"><tr><th>Plugin Name</th><th>System ID</th><th>Status</th><th>Last Error</th></tr>
<c:forEach var="p" items="${pluginForm.plugins}"><tr><td>${p.pluginName}</td><td>${p.systemId}</td><td>${p.status}</td><td><c:forEach var="m" items="${p.errorMessages}" end="0">${m}</c:forEach></td></tr></c:forEach></table></body></html>
