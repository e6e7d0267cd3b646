<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><p>${alertServerStatus}</p><c:forEach var="e" items="${requestScope['org.apache.struts.action.ERROR'].get()}"><p>${e.key}</p></c:forEach></body></html>
