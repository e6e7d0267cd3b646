package com.sysavio.workflow.web.page;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads pages from a page configuration file:
 * &lt;pages&gt;&lt;page id="..."&gt;&lt;field name="..." label="..." paramType="..." dataType="..."/&gt;...
 * The file is read on every call, so changes to it show on the next request. Each field's
 * options come from the subclass.
 */
public abstract class PageConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(PageConfig.class);

    private static final String PAGE_TAG_NAME = "page";
    private static final String FIELD_TAG_NAME = "field";
    private static final String PAGE_ID = "id";

    /**
     * @return the page with this id, or null if the file has none
     */
    public Page getPage(String pageId, File configFile) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
        NodeList pages = document.getElementsByTagName(PAGE_TAG_NAME);
        for (int i = 0; i < pages.getLength(); i++) {
            Element pageElement = (Element) pages.item(i);
            if (pageId.equals(pageElement.getAttribute(PAGE_ID))) {
                return buildPage(pageId, pageElement);
            }
        }
        logger.warn("No page " + pageId + " in " + configFile);
        return null;
    }

    private Page buildPage(String pageId, Element pageElement) {
        Page page = new Page(pageId);
        NodeList fields = pageElement.getElementsByTagName(FIELD_TAG_NAME);
        for (int i = 0; i < fields.getLength(); i++) {
            Field field = new Field();
            NamedNodeMap attributes = fields.item(i).getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                field.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
            }
            field.setOptions(getOptionsMap(field.getName()));
            page.addField(field);
        }
        return page;
    }

    /**
     * @return the options (value to display name) of the named field, empty for a field
     *         without a choice
     */
    protected abstract Map<String, String> getOptionsMap(String fieldName);
}
