<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><p>${userTasksForm.resource}</p>
<c:forEach var="g" items="${userTasksForm.userTaskGroups}"><h2>${g.name}</h2><table>
<c:forEach var="t" items="${g.userTasks}"><tr><td><a href="wfstask.do?method=selectTaskInstance&amp;task=${t.workOrderID}:${t.taskInstanceID}">${t.taskName}</a></td><td>${t.workOrderID}</td><td>${t.materialID}</td><td>${t.assignedDateTime}</td></tr></c:forEach>
</table></c:forEach></body></html>
