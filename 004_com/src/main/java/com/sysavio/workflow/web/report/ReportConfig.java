/*
 * Loads the report catalogue from report-config.xml in the directory named by the
 * WorkflowApp.ConfigPath application property and keeps it in a single, lazily created instance.
 * The constructor parses the file once. It keeps the root element's url attribute and a list of
 * categories, each holding the reports found beneath it, and then logs what it read at debug
 * level. Callers get the instance through getStaticInstance and read the parsed values through the
 * two getters, and nothing rereads the file afterwards.
 */
package com.sysavio.workflow.web.report;

import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportConfig {
    
    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = Logger.getLogger(ReportConfig.class);
    
    private static final String REPORT_CONFIG_FILE_NAME = "report-config.xml";
    
    private static final String REPORT_CATEGORY = "reportCategory";
    
    private static final String REPORT_CATEGORY_NAME = "name";
    
    private static final String REPORT_TITLE = "title";
    
    private static final String REPORT_NAME = "reportName";
    
    private static final String REPORT_CATALOG_NAME = "catalogName";
    
    private static final String REPORTS_URL = "url";
    
    private static final String REPORT_VERSION = "reportVersion";
    
    /**
     * Stays null until a constructor call completes, so a failed parse is not cached and the next
     * getStaticInstance call tries again.
     */
    private static ReportConfig _reportConfig = null;
    
    private List<ReportCategory> reportCategories = new ArrayList<ReportCategory>();

    private String reportsURL = "";
    
    
    private ReportConfig() throws Exception {
        readReportConfig();
        logger.debug("URL: " + this.reportsURL);
        print(this.reportCategories);
    }
    
    
    /**
     * Synchronized so that concurrent first calls build just one instance; any parse or I/O
     * exception from the constructor passes straight to the caller.
     */
    public static synchronized ReportConfig getStaticInstance() throws Exception {
        if (_reportConfig == null) {
            _reportConfig = new ReportConfig();
        }
        return _reportConfig;
    }
    
    
    public String getReportsURL() {
        return this.reportsURL;
    }
    
    
    /**
     * Returns the list held by this instance rather than a copy, so a change made by one caller is
     * seen by every later caller.
     */
    public List<ReportCategory> getReportCategories() {
        return this.reportCategories;
    }
    

    /**
     * Reads report-config.xml file and parses its xml contents.
     */
    private void readReportConfig() throws Exception {        
        String dir = ApplicationProperties.getInstance().getProperty("WorkflowApp.ConfigPath");
        String filename = dir + System.getProperty("file.separator") + REPORT_CONFIG_FILE_NAME;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename));        
        Element element = doc.getDocumentElement(); // Root Element
        this.reportsURL = element.getAttribute(REPORTS_URL);
        
        // getElementsByTagName matches reportCategory elements at any depth under the root, in
        // document order. Each one must carry a name attribute, because a missing one makes
        // getNamedItem return null and the next line then throws.
        NodeList rptCatNodeList = element.getElementsByTagName(REPORT_CATEGORY);
        for (int i = 0; i < rptCatNodeList.getLength(); i++) {
            Node currentRptCatNode = rptCatNodeList.item(i);
            ReportCategory reportCategory = new ReportCategory();            
            reportCategory.setName(currentRptCatNode.getAttributes().getNamedItem(REPORT_CATEGORY_NAME).getNodeValue()); // Set Report Category Name

            // A category with no child nodes is skipped and never added to reportCategories, so
            // every stored category has a reports list set, which print relies on.
            if (currentRptCatNode.hasChildNodes()) {
                List<Report> reports = new ArrayList<Report>();
                NodeList reportNodeList = currentRptCatNode.getChildNodes();
                for (int j = 0; j < reportNodeList.getLength(); j++) {
                    Node currentReportNode = reportNodeList.item(j);
                    // Whitespace text between elements has no children and is passed over here.
                    // Every other child that has content becomes one Report, whatever its tag
                    // name.
                    if (currentReportNode.hasChildNodes()) {
                        Report report = new Report();
                        NodeList reportChildNodeList = currentReportNode.getChildNodes();
                        for (int k = 0; k < reportChildNodeList.getLength(); k++) {
                            Node currentReportChildNode = reportChildNodeList.item(k);
                            // Only element children are read, and their names are compared
                            // case-insensitively, so Title and title both set the title.
                            // Unrecognised names are ignored and leave that Report field unset.
                            if (currentReportChildNode.getNodeType() == Node.ELEMENT_NODE) {
                                String nodeName = currentReportChildNode.getNodeName();
                                // The below statement works because each element itself has a single child node (a
                                // text node) corresponding to its value.
                                String value = currentReportChildNode.getFirstChild().getNodeValue();
                                if (nodeName.equalsIgnoreCase(REPORT_TITLE)) {
                                    report.setTitle(value);
                                } else if (nodeName.equalsIgnoreCase(REPORT_CATALOG_NAME)) {
                                    report.setCatalogName(value);
                                } else if (nodeName.equalsIgnoreCase(REPORT_NAME)) {
                                    report.setReportName(value);
                                } else if (nodeName.equalsIgnoreCase(REPORT_VERSION)) {
                                    report.setReportVersion(value);
                                }
                            }
                        }
                        reports.add(report);
                    }
                }
                reportCategory.setReports(reports);
                this.reportCategories.add(reportCategory);
            }
        }
    }


    /**
     * Debug-only dump of the parsed tree, printing one indented block per report and a blank line
     * after each category.
     */
    private void print(List<ReportCategory> reportCategories) {
        for (int i = 0; i < reportCategories.size(); i++) {
            ReportCategory reportCategory = reportCategories.get(i);            
            logger.debug("Category Name: " + reportCategory.getName());
            List<Report> reports = reportCategory.getReports();
            for (int j = 0; j < reports.size(); j++) {
                Report report = reports.get(j);
                logger.debug("\tTitle: " + report.getTitle());
                logger.debug("\tCatalog Name: " + report.getCatalogName());
                logger.debug("\tReport Name: " + report.getReportName());
                logger.debug("\tReport Version: " + report.getReportVersion());
                logger.debug("");
            }            
            logger.debug("");
        }
    }

}
