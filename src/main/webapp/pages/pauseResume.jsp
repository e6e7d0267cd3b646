<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><form method="post" action="pauseResumeAction.do"><input name="userName"/><input type="password" name="password"/><input type="submit"/></form></body></html>
