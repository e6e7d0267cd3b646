<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html><body><p>The work order is requested: ${createId}${workOrderNumber}</p><p><a href="workOrderSearch.do?method=getWorkOrderSearchPage">Search work orders</a></p></body></html>
