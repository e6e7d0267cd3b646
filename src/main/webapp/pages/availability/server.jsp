<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><p>${server.name} ${server.hostName}</p><form action="toggleServers.do"><input type="hidden" name="serverName" value="${server.name}"/><input type="hidden" name="currentReqState" value="${server.reqState}"/><input type="submit"/></form>
<c:forEach var="h" items="${newHosts}"><p>${h.name}</p></c:forEach></body></html>
