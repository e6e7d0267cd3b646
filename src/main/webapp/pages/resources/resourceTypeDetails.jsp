<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %><%@ taglib uri="/WEB-INF/tld/n2bb.tld" prefix="n2bb" %>
<html><body><html:messages id="m" message="true"><p>${m}</p></html:messages><n2bb:pageLoader methodName="loadResourceGroupsAndTypes"/><c:set var="r" value="${resourceForm}"/>
<form method="post" action="resourceManagement.do?method=createResource"><table border="1">
<tr><td>Type</td><td><select name="resourceTypeId"><c:forEach var="t" items="${RESOURCETYPES}"><option value="${t.key}"<c:if test="${t.key == r.resourceTypeId}"> selected</c:if>>${t.value}</option></c:forEach></select></td></tr>
<tr><td>Functional type</td><td><select name="functionalType"><c:forEach var="f" items="${FUNCTIONALTYPES}"><option<c:if test="${f == r.functionalType}"> selected</c:if>>${f}</option></c:forEach></select></td></tr>
<tr><td>Groups</td><td><select name="resourceGroupIds" multiple><c:forEach var="g" items="${RESOURCEGROUPS}"><option value="${g.key}"<c:forEach var="s" items="${r.resourceGroupIds}"><c:if test="${s == g.key}"> selected</c:if></c:forEach>>${g.value}</option></c:forEach></select></td></tr>
<tr><td>Name</td><td><input name="name" value="${r.name}" list="users"/><datalist id="users"><c:forEach var="u" items="${HUMANRESOUCES}"><option>${u.userName}</option></c:forEach></datalist></td></tr>
<tr><td>Connection (${r.connectionStringType})</td><td><input name="connectionString" value="${r.connectionString}"/></td></tr>
<tr><td>Heartbeat (${r.heartBeatConnectionStringType})</td><td><input name="heartBeatConnectionString" value="${r.heartBeatConnectionString}"/> every <input name="heartBeatFrequency" value="${r.heartBeatFrequency}"/></td></tr>
<tr><td>Maximum concurrent usage</td><td><input name="maxConcurrentUsage" value="${r.maxConcurrentUsage}"/></td></tr>
<tr><td>Admin Status</td><td><select name="adminStatus"><c:forEach var="a" items="Online,Offline"><option<c:if test="${a == r.adminStatus}"> selected</c:if>>${a}</option></c:forEach></select></td></tr>
<tr><td>Ignore timeout</td><td><input type="checkbox" name="ignoreTimeout" value="true"<c:if test="${r.ignoreTimeout}"> checked</c:if>/></td></tr>
</table><input type="submit" value="Create"/> <input type="submit" formaction="resourceManagement.do?method=getResourceTypeDetails" value="Show the type's groups"/></form></body></html>
