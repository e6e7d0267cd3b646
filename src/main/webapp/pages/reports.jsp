<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><c:forEach var="c" items="${reportsForm.reportCategories}"><h3>${c.name}</h3><ul><c:forEach var="r" items="${c.reports}"><li><a href="${reportsForm.reportsURL}">${r.title}</a></li></c:forEach></ul></c:forEach></body></html>
