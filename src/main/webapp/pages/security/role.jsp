<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><form method="post" action="roles.do"><input type="hidden" name="actionType" value="${empty TabbedModify ? "save" : "update"}"/>
<input name="n2RoleName" value="${roleForm.n2RoleName}"/><input name="description" value="${roleForm.description}"/>
<c:forEach var="m" items="${moduleAreaLists}"><p>${m.moduleName}</p></c:forEach><input type="submit"/></form></body></html>
