<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><form action="wfsprocess.do" method="post"><input type="hidden" name="method" value="createWorkOrder"/><p>${workOrderTemplateForm.templateName}</p><input type="submit"/></form></body></html>
