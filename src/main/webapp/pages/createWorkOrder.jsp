<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><c:set var="f" value="${workOrderTemplateForm}"/><form action="wfsprocess.do" method="post"><input type="hidden" name="method" value="selectTemplate"/>Template <input name="templateName" value="${f.templateName}"/><input type="submit" value="Select"/></form>
<c:if test="${not empty f.templateName}"><form action="wfsprocess.do" method="post"><input type="hidden" name="method" value="createWorkOrder"/><input type="hidden" name="templateName" value="${f.templateName}"/>
<p>Priority <input name="priority" value="${f.priority}"/></p>
<c:forEach var="v" items="${f.workOrderParams}" varStatus="i"><p>${v.label} <input name="workOrderParams[${i.index}].paramValue" value="${v.displayParamValue}"/></p></c:forEach>
<input type="submit" value="Create"/></form></c:if></body></html>
