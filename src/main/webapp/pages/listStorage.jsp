<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><table><c:forEach var="d" items="${listPage.pageData}"><tr><td>${d.name}</td><td>${d.path}</td><td>${d.description}</td><td>${d.warningThreshold}</td><td>${d.errorThreshold}</td></tr></c:forEach></table></body></html>
