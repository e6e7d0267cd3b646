<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/tld/tree.tld" prefix="tree" %>
<html><body><tree:tree data="data" view="view" renderer="com.sysavio.workflow.web.entities.santree.SANTreeRenderer" selfHref="repositoryBrowsing.do?method=getRepository"/></body></html>
