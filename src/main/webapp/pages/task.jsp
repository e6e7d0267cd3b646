<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><h1>${taskForm.name}</h1><p>${taskForm.description}</p>
<form method="post" action="wfstask.do"><input type="hidden" name="method" value="saveAndCloseTask"/>
<c:forEach var="t" items="${taskForm.task}"><input type="hidden" name="task" value="${t}"/></c:forEach>
<c:forEach var="p" items="${taskForm.taskFormParameters}"><p>${p.label} <input name="paramValue" value="${p.displayParamValue}"/></p></c:forEach>
<input type="submit"/></form></body></html>
