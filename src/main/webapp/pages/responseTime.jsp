<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><table><c:forEach var="r" items="${responseTimeForm.responseStats}"><tr><td>${r.name}</td><td>${r.requests}</td><td>${r.movingAverage}</td></tr></c:forEach></table></body></html>
