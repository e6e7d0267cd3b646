<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><h1>${siteLocation}</h1><p>Welcome ${credentials.principal.name}</p>
<ul><li><a href="user/listUsers.do">Users</a></li><li><a href="security/listRoles.do">Roles</a></li><li><a href="alerts/listAlerts.do">Alerts</a></li><li><a href="settings/editSettings.do">Settings</a></li><li><a href="security/changePwd.do">Password</a></li><li><a href="logout.do">Logout</a></li></ul></body></html>
