<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><form action="viewtemplate.do" method="post"><input type="hidden" name="method" value="selectTemplateDetails"/>Template <input name="templateName" value="${workOrderTemplateForm.templateName}"/><input type="submit" value="Show"/></form>
<c:set var="t" value="${workOrderTemplateForm}"/><h1>${t.templateName}</h1>
<p>Selector keys: <c:forEach var="k" items="${t.selectKeyList}">${k} </c:forEach></p><p>Sub-templates: <c:forEach var="d" items="${t.dependencies}">${d} </c:forEach></p><p>Annotations: <c:forEach var="a" items="${t.annotations}">${a} </c:forEach></p>
<h2>Start variables</h2><table border="1"><tr><th>Name</th><th>Label</th><th>Required</th></tr><c:forEach var="v" items="${t.startVariables}"><tr><td>${v.name}</td><td>${v.label}</td><td>${v.required}</td></tr></c:forEach></table>
<h2>Tasks</h2><table border="1"><tr><th>Task</th><th>Resource group</th><th>Average</th><th>Branch</th></tr><c:forEach var="n" items="${t.templateTasks}"><tr><td>${n.taskName}</td><td>${n.resourceGroupName}</td><td>${n.average}</td><td>${n.branchName}</td></tr></c:forEach></table>
<p><a href="wfsprocess.do?method=selectTemplate&amp;templateName=${t.templateName}">Create a work order</a></p></body></html>
