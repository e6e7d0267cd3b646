<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><table><c:forEach var="h" items="${listPage.pageData}"><tr><td>${h.alertIdentifier}</td><td>${h.alertPattern}</td><td>${h.timeLogged}</td><td>${h.description}</td></tr></c:forEach></table></body></html>
