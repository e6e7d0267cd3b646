<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><table><c:forEach var="u" items="${listPage.pageData}"><tr><td><a href="user.do?actionType=edit&amp;userName=${u.userName}">${u.userName}</a></td><td>${u.firstName}</td><td>${u.lastName}</td><td>${u.roleName}</td><td>${u.status}</td><td>${u.email}</td></tr></c:forEach></table>
<c:forEach var="u" items="${UnDeletedUsers}"><p>${u}</p></c:forEach><a href="user.do?actionType=add">Add</a></body></html>
