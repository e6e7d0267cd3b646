<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><body><html:errors/><form method="post" action="changePwd.do"><input type="hidden" name="action" value="save"/>
<input type="password" name="password"/><input type="password" name="confirmPassword"/><input type="submit"/></form></body></html>
