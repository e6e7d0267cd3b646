<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><table><c:forEach var="r" items="${listPage.pageData}"><tr><td><a href="roles.do?actionType=edit&amp;n2RoleName=${r.n2RoleName}">${r.n2RoleName}</a></td><td>${r.description}</td></tr></c:forEach></table>
<c:forEach var="r" items="${UnDeletedRoles}"><p>${r}</p></c:forEach><a href="roles.do?actionType=add">Add</a></body></html>
