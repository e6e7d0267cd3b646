<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><form method="post" action="saveSettings.do">
<input name="passwordLife" value="${editSettingsForm.passwordLife}"/><input name="sessionTimeout" value="${editSettingsForm.sessionTimeout}"/><input name="pageSize" value="${editSettingsForm.pageSize}"/>
<input name="siteLocation" value="${editSettingsForm.siteLocation}"/><input name="showUser" value="${editSettingsForm.showUser}"/><input name="showDate" value="${editSettingsForm.showDate}"/><input type="submit"/></form></body></html>
