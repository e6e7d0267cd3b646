<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="/WEB-INF/tld/n2bb.tld" prefix="n2bb" %><%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><body><html:errors/><form method="post" action="roles.do"><input type="hidden" name="actionType" value="${empty TabbedModify ? "save" : "update"}"/>
<input name="n2RoleName" value="${roleForm.n2RoleName}"/><input name="description" value="${roleForm.description}"/>
<n2bb:pageLoader methodName="loadRolesPageData"/>
<c:forEach var="m" items="${Modules}"><p>${m.displayName}: <c:forEach var="p" items="${m.permissions}"><input type="checkbox" name="permissionsMap(${p.id})" value="${p.id}"<c:forEach var="g" items="${roleForm.permissions}"><c:if test="${g == p.id}"> checked</c:if></c:forEach>/>${p.displayName} </c:forEach></p></c:forEach>
<input type="submit"/></form></body></html>
