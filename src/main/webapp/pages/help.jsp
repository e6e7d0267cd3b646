<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><c:forEach var="product" items="${helpDocs}"><h2>${product.value.name} ${product.value.version}</h2><c:forEach var="doc" items="${product.value.docs}"><p><a href="${pageContext.request.contextPath}${doc}">${doc}</a></p></c:forEach></c:forEach></body></html>
