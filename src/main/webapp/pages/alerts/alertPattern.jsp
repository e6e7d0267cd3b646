<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><form method="post" action="${editAlertPatternForm.add ? 'addAlertPattern.do' : 'editAlertPattern.do'}"><input name="name" value="${editAlertPatternForm.name}"/><input name="pattern" value="${editAlertPatternForm.pattern}"/><input type="submit"/></form></body></html>
