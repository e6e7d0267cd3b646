package com.sysavio.workflow.web.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.web.util.WorkflowPageConfig;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * The work-order search page as the search form, validator and page loader read it.
 */
public class PageConfigTest {

	@Test
	public void readsTheSearchFieldsOfThePageInOrder() throws Exception {
		File file = File.createTempFile("search-page-config", ".xml");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("<pages>"
				+ "<page id=\"other\"><field name=\"x\" paramType=\"value\"/></page>"
				+ "<page id=\"workOrderSearch\">"
				+ "<field name=\"priority\" label=\"Priority\" paramType=\"list\" dataType=\"integer\"/>"
				+ "<field name=\"start\" label=\"Start\" paramType=\"range\" dataType=\"date\"/>"
				+ "</page></pages>");
		writer.close();

		Page page = WorkflowPageConfig.getInstance().getPage("workOrderSearch", file);

		assertEquals(2, page.getFields().size());
		assertEquals("priority", page.getFields().get(0).getAttribute("name"));
		assertEquals("range", page.getFieldsMap().get("start").getAttribute("paramType"));
		assertTrue(page.getFieldsMap().get("priority").getOptions().isEmpty());
		assertNull(WorkflowPageConfig.getInstance().getPage("missing", file));
	}
}
