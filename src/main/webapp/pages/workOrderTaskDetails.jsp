<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><c:set var="f" value="${workOrderTaskDetailsForm}"/><h1>Work order ${f.workOrderNo}: messages</h1><p>Iteration ${f.iteration} of ${f.totalIterations}</p>
<table border="1"><tr><th>Time</th><th>Message</th><th>Type</th><th>Message Id</th><th>Resource</th><th>Resource group</th></tr>
<c:forEach var="m" items="${f.workflowMessageLogs}"><tr><td>${m.timestamp}</td><td>${m.messageName}</td><td>${m.messageType}</td><td>${m.messageUID}</td><td>${m.resourceName}</td><td>${m.resourceGroupName}</td></tr></c:forEach></table></body></html>
