package com.sysavio.workflow.template.test;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

public class TaskVariableParsingTest extends NormalTestBase
{
    private static final String TEMPLATE_NO_PROVIDERID = "titleId-required-template";
    private static final String TEMPLATE_NONREQUIRED_PROVIDERID = "titleId-providerId-template";

    /**
     * Runs once after all tests in the class. Each template is deactivated and must then no longer
     * be found by name, or the cleanup itself fails.
     */
    @AfterClass
    private void deleteTemplates() throws Exception
    {
    	List<String> templates = new ArrayList<String>();
    	
    	// These names repeat the two constants above; a renamed template has to be changed in both
    	// places.
    	templates.add("titleId-providerId-template");
    	templates.add("titleId-required-template");
		
    	for(String templateName : templates)
    	{
	    	WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(templateName);
	    	if(template != null)
	    		TestUtil.getTemplateService().deactivate(template.getId());
	        assertNull(TestUtil.getTemplateService().getTemplateByName(templateName));
    	}
    }

    
    @Test
    public void testProviderIdVariableIsMarkedAsRequired() throws Exception
    {
        TestUtil.deploy(new File("resources/template/titleId-providerId-template.par"));
        // Fixed 15-second wait for the deployment to finish; nothing else checks for completion,
        // so a slower deployment fails the assertNotNull below.
        Thread.sleep(15000);

        // The template deployment will see if there is a providerId variable
        // if there is one but it is not set to be required, then the system should
        // set it to be required
        WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(TEMPLATE_NONREQUIRED_PROVIDERID);
        assertNotNull(template);

        // If no providerId variable exists, this loop asserts nothing and the test passes; the
        // other test tracks isFound for that case.
        for(TaskVariable variable : template.getStartTaskVariables())
        {
            if(variable.getVariableName().equals("providerId"))
                assertTrue(variable.isRequired(), "providerId variable is not set to required");
        }
    }

    @Test
    public void testTemplateWithNoProviderIdVariable() throws Exception
    {
        TestUtil.deploy(new File("resources/template/titleId-required-template.par"));
        Thread.sleep(15000);

        // The template deployment will see if there is a providerId variable
        // if there is none, it should add one and set it to required
        WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(TEMPLATE_NO_PROVIDERID);
        assertNotNull(template);

        boolean isFound = false;
        for(TaskVariable variable : template.getStartTaskVariables())
        {
            if(variable.getVariableName().equals("providerId"))
            {
                isFound = true;
                assertTrue(variable.isRequired(), "providerId variable is not set to required");
            }
        }

        assertTrue(isFound, "providerId variable was not added to the template");
    }
}
