<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="http://java.sun.com/jsp/jstl/xml" prefix="x" %><%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<c:set var="xslt"><xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:template match="/"><html><body><h1>Name service</h1><ul><xsl:apply-templates select="NameService/*"/></ul></body></html></xsl:template>
<xsl:template match="Context"><li><xsl:value-of select="Name"/><ul><xsl:apply-templates select="Context|Object"/></ul></li></xsl:template>
<xsl:template match="Object"><li><xsl:value-of select="Name"/>: <xsl:value-of select="Status"/><xsl:text> </xsl:text><xsl:value-of select="IPAddress"/></li></xsl:template></xsl:stylesheet></c:set>
<html:errors/><c:if test="${not empty ContextXML}"><x:transform doc="${ContextXML}" xslt="${xslt}"/></c:if>
