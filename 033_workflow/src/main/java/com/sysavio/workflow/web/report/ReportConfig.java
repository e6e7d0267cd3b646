package com.sysavio.workflow.web.report;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.util.InjectionUtil;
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

/**
 * This utility is used for configuring the reports. It reads the configuration
 * from REPORT_CONFIG_FILE_NAME and populates it, so that the report module can use these reports.
 */
public class ReportConfig {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = Logger.getLogger(ReportConfig.class);
	
	private static final String REPORT_CONFIG_FILE_NAME = "report-config.xml";
	private static final String REPORT_CATEGORY = "reportCategory";
	private static final String REPORT_CATEGORY_NAME = "name";
	private static final String REPORT_TITLE = "title";
	private static final String REPORT_NAME = "reportName";
	private static final String REPORT_CATALOG_NAME = "catalogName";
	private static final String REPORT_VERSION = "reportVersion";
	private static final String WORKFLOW_FOLDER_NAME = "workflow";
	private static ReportConfig _reportConfig = null;
	
	private List<ReportCategory> reportCategories = new ArrayList<ReportCategory>();
	private String reportsURL = "";

	/**
	 * Private Constructor
	 * @throws java.lang.Exception
	 */
	private ReportConfig() throws Exception{
		readReportConfig();
		
		logger.debug("URL: " + reportsURL);
		print(reportCategories);
	}

	/**
	 * This is factory method which returns static instance. Preferable to use this method to get instance, if frequently ReportConfig is needed.
	 * 
	 * @return the shared ReportConfig instance
	 * @throws Exception
	 */
	public static synchronized ReportConfig getStaticInstance() 
		throws Exception
	{
		// If construction throws, the field stays null and the next call tries again.
		if(_reportConfig == null)
		{
			_reportConfig = new ReportConfig();
		}
		
		return _reportConfig;
	}
	
	/**
	 * Returns ReportsURL
	 * @return reportsURL
	 */
	public String getReportsURL() {
		return reportsURL;
	}

	/**
	 * Returns available ReportCategories
	 * @return Report Categories
	 */
	public List<ReportCategory> getReportCategories() {
		// This is the shared list itself, so changes by a caller are seen by every user of the
		// singleton.
		return reportCategories;
	}

	/**
	 * This method is used to read <em>report-config.xml</em> and populates the fields.
	 * @throws Exception
	 */
	private void readReportConfig() throws Exception{
		//Obtaining the file from the configuration service
		IConfigurationService configReaderService = InjectionUtil.injectInstance("cms/ConfigurationService/local",IConfigurationService.class);
		File configFile = configReaderService.getFile(WORKFLOW_FOLDER_NAME, REPORT_CONFIG_FILE_NAME);

		//Parsing <em>File</em> object to get Document object, without resolving external entities.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// These settings keep the parser from loading external entities or DTDs; a parser that
		// lacks one of these features throws here.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(configFile);
		
		//Getting root element
		Element element = doc.getDocumentElement();
		
		reportsURL = readURLConfig();
		
		//Getting list of report category nodes
		NodeList rptCatNodeList = element.getElementsByTagName(REPORT_CATEGORY);
		
		//Enumerating the list of different report category nodes
		for(int i = 0; i < rptCatNodeList.getLength(); i++){
			//Iterating the nodes one by one
			Node currentRptCatNode = rptCatNodeList.item(i);
			ReportCategory reportCategory = new ReportCategory();
			// A reportCategory element without a name attribute makes this throw, which aborts the
			// whole load and leaves the singleton unset.
			reportCategory.setName(currentRptCatNode.getAttributes().getNamedItem(REPORT_CATEGORY_NAME).getNodeValue());

			// A category with no child nodes is left out entirely; one holding only whitespace is
			// kept with an empty report list.
			if(currentRptCatNode.hasChildNodes()){
			
				List<Report> reports = new ArrayList<Report>();
				
				//Fetching list of reports under current report category.
				NodeList reportNodeList = currentRptCatNode.getChildNodes();
				for(int j = 0; j < reportNodeList.getLength(); j++){
					Node currentReportNode = reportNodeList.item(j);
					// Any direct child that has children is taken as a report whatever its tag
					// name; whitespace text nodes have none and are skipped.
					if(currentReportNode.hasChildNodes()){
						Report report = new Report();
						NodeList reportChildNodeList = currentReportNode.getChildNodes();
						for(int k = 0; k < reportChildNodeList.getLength(); k++){
							Node currentReportChildNode = reportChildNodeList.item(k);
							if(currentReportChildNode.getNodeType() == Node.ELEMENT_NODE){
								String nodeName = currentReportChildNode.getNodeName();
								// An element with no content has no first child, so this throws;
								// only the first child's text is taken as the value.
								String value = currentReportChildNode.getFirstChild().getNodeValue();
								/*
								 * Populating properties of each report
								 */
								if(nodeName.equalsIgnoreCase(REPORT_TITLE)){
									report.setTitle(value);
								}else if(nodeName.equalsIgnoreCase(REPORT_CATALOG_NAME)){
									report.setCatalogName(value);
								}else if(nodeName.equalsIgnoreCase(REPORT_NAME)){
									report.setReportName(value);
								}else if(nodeName.equalsIgnoreCase(REPORT_VERSION)){
									report.setReportVersion(value);
								}
							}
						}
						//Adding report to the list of reports
						reports.add(report);
					}
				}
				reportCategory.setReports(reports);
				reportCategories.add(reportCategory);
			}
		}
	}

	/**
	 * It is used to read report URL from the application properties.
	 * @return Reports URL
	 */
	private String readURLConfig() {
		try {
			ApplicationProperties properties = ApplicationProperties.getInstance();
			return properties.getProperty("reports.url");
		}
		catch (Exception ex) {
			throw new RuntimeException("Unable to read reports URL.",ex);
		}
	}

	/**
	 * It is used for debugging purpose.
	 * @param reportCategories
	 */
	private void print(List<ReportCategory> reportCategories) {
		// Every added category had its reports set first, so getReports is not null here.
		for(int i = 0; i < reportCategories.size(); i++){
			ReportCategory reportCategory = reportCategories.get(i);
			logger.debug("Category Name: " + reportCategory.getName());
			List<Report> reports = reportCategory.getReports();
			for(int j = 0; j < reports.size(); j++){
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
