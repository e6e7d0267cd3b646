/*
 * Masks credential values in an XML work-order message log. The constructor compiles regular
 * expressions into a pattern list. hideCredentialInMessage parses the message and walks the
 * MessageBody, ParameterList and Parameter elements. When a parameter's lowercased Name attribute
 * fully matches any pattern, its Value text is replaced with a fixed mask, or for the List data
 * type each child's Value is. The edited document is then serialized back to a string.
 */
package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WorkOrderParameterHelper {
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(WorkOrderParameterHelper.class));
    private static final String WORKORDER_CREDENTIALS_KEYWORDS_MASK = "******";
    private static final String WORKORDER_MSGLOG_MESSAGEBODY = "MessageBody";
    private static final String WORKORDER_MSGLOG_PARAMLIST = "ParameterList";
    private static final String WORKORDER_MSGLOG_PARAM = "Parameter";
    private static final String WORKORDER_MSGLOG_PARAM_NAME = "Name";
    private static final String WORKORDER_MSGLOG_PARAM_DATA_TYPE = "DataType";
    private static final String WORKORDER_MSGLOG_PARAM_DATA_TYPE_LIST = "List";
    private static final String WORKORDER_MSGLOG_ELEMENT_VALUE = "Value";

    /**
     * Names are lowercased before matching, so a pattern needs lowercase letters or a
     * case-insensitive flag to match them.
     */
    List<Pattern> patterns;

    /**
     * With no patterns nothing is masked.
     */
    public WorkOrderParameterHelper() {
        patterns = new ArrayList<>();
    }

    public WorkOrderParameterHelper(Set<String> regex) {
        patterns = new ArrayList<>();
        // Each string is compiled once here, so an invalid expression makes the constructor throw
        // PatternSyntaxException.
        regex.forEach(
                item -> {
                    this.patterns.add(Pattern.compile(item));
                }
        );
    }

    public String hideCredentialInMessage(String msgLog) {
        LOGGER.debug("hideCredentialInMessage begin");
        Document document = null;
        try {
            // external entities and DTDs are not resolved
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // A parse failure is rethrown as IllegalArgumentException, so callers never get a null
            // document.
            document = reader.read(new StringReader(msgLog));
        } catch (DocumentException | SAXException e) {
            LOGGER.error("fail to create a document for the message", e);
            throw new IllegalArgumentException(e);
        }
        Element root = document.getRootElement();
        Element body = root.element(WORKORDER_MSGLOG_MESSAGEBODY);
        Element paramList = body == null ? null : body.element(WORKORDER_MSGLOG_PARAMLIST);
        List<Element> elements = paramList == null ? null : paramList.elements(WORKORDER_MSGLOG_PARAM);

        // With no parameters, the input string is returned as it was rather than re-serialized.
        if (elements == null || elements.isEmpty()) {
            return msgLog;
        }

        for (Element el : elements) {
            String name = el.attributeValue(WORKORDER_MSGLOG_PARAM_NAME);
            LOGGER.debug("param name=" + name);
            // For example, Name="DbPassword" is tested as "dbpassword" and is masked by the
            // pattern ".*password".
            if (this.isMatchAnyPattern(name.toLowerCase())) {
                String datatype = el.attributeValue(WORKORDER_MSGLOG_PARAM_DATA_TYPE);
                LOGGER.debug("hide param | name=" + name + ",datatype =" + datatype);
                if (datatype.equals(WORKORDER_MSGLOG_PARAM_DATA_TYPE_LIST)) {
                    // For a List, every child element of the parameter has its Value masked.
                    List<Element> subelements = el.elements();
                    for (Element subEl : subelements) {
                        subEl.element(WORKORDER_MSGLOG_ELEMENT_VALUE).setText(WORKORDER_CREDENTIALS_KEYWORDS_MASK);
                    }
                } else {
                    el.element(WORKORDER_MSGLOG_ELEMENT_VALUE).setText(WORKORDER_CREDENTIALS_KEYWORDS_MASK);
                }
            }
        }
        LOGGER.debug("hideCredentialInMessage end");
        // The message is rebuilt from the parsed tree, so its formatting may differ from the
        // input.
        return document.asXML();
    }


    public boolean isMatchAnyPattern(String param) {
        AtomicBoolean found = new AtomicBoolean(false);
        // anyMatch stops at the first pattern that matches the whole name, and the flag records
        // that result.
        this.patterns.stream().anyMatch(
                pattern -> {
                    Matcher m = pattern.matcher(param);
                    if (m.matches()) {
                        found.set(true);
                        return true;
                    } else {
                        return false;
                    }
                }
        );
        return found.get();
    }

}
