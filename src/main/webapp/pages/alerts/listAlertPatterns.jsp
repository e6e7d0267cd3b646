<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><table><c:forEach var="p" items="${listPage.pageData}"><tr><td><a href="editAlertPattern.do?name=${p.name}">${p.name}</a></td><td>${p.pattern}</td></tr></c:forEach></table><a href="addAlertPattern.do">Add</a></body></html>
