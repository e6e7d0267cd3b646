<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html><body><html:errors/><h1>Templates and their selector keys</h1><table border="1"><tr><th>Template</th><th>Selector keys</th></tr>
<c:forEach var="k" items="${templateSelectorKeyForm.templateKeysList}"><tr><td><a href="viewtemplate.do?method=selectTemplateDetails&amp;templateName=${k.templateName}">${k.templateName}</a></td><td>${k.keys}</td></tr></c:forEach></table></body></html>
