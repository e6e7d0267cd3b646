<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><p>${workOrderTaskForm}</p><c:forEach var="task" items="${col}"><p>${task}</p></c:forEach><c:forEach var="task" items="${currTasks}"><p>${task}</p></c:forEach></body></html>
