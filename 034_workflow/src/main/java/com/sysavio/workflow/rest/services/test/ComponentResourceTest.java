/*
 * Sends a GET to the component resource with no parameters through the mock test base, parses the
 * XML body and checks its modules, portlets and menu items with XPath. The three verify steps
 * share one Document and one XPath object, and each builds its expression by joining the path
 * constants below. Counts and display names are fixed values expected from the data the service
 * returns.
 */
package com.sysavio.workflow.rest.services.test;

import com.sysavio.workflow.rest.services.internal.ComponentResource;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.testng.annotations.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Test search capabilities of component resource
 * @FIXME Ideally we should have a definitive response data for comparison
 * It is problematic when running tests in different environment as the authorization configurations may vary.
 */
@Test (groups = { "normal" })
public class ComponentResourceTest extends RESTServiceMockTestBase
{
    // Relative path handed to execute; the base class resolves it against the registered resource.
    private static final String BASE_API_PATH = "/component";
    
    private static final String MODULE_NODE = "//Modules/Module";
    private static final String USER_TASKS_PERMISSION_NODE = "//Module[Name='UserTasks']/Permissions/Permission";
    private static final String USER_TASK_MODULE_NODE = "//Module[Name='UserTasks']";
    
    private static final String PORTLET_NODE = "//Portlets/Portlet";
    
    private static final String MENU_ITEM_NODE = "//MenuItem";
    private static final String USER_TASK_MENU_ITEM = "//MenuItem[Name='User Tasks']";
    
    // Each suffix constant starts with a slash so it can be appended to a node expression, e.g.
    // USER_TASK_MODULE_NODE + DISPLAY_NAME_NODE gives //Module[Name='UserTasks']/DisplayName.
    private static final String PERMISSION_NODE = "/Authorization/Permission";
    private static final String DISPLAY_NAME_NODE = "/DisplayName";
    private static final String MAPPINGS = "/Mappings";
    // An attribute step: appended to a Permission expression it selects that element's moduleName
    // attribute.
    private static final String MODULE_NAME_ATTRIBUTE = "/@moduleName";
    
    private static final String USER_TASKS = "UserTasks";
    
    public ComponentResourceTest()
    {
        // Registers ComponentResource with the mock dispatcher set up by the base class.
        super(ComponentResource.class);
    }
    
    @Test
    public void testComponentForModulesPortletsAndMenuItems() throws Exception
    {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        // The empty map sends no query parameters, so the resource returns its full listing.
        MockHttpResponse response =  execute(BASE_API_PATH, requestParams, MockRequestType.GET);
        assertEquals(response.getStatus(), 200);
        
        Document responseDoc = RESTUtil.loadXml(response.getContentAsString());
        XPath xpath = XPathFactory.newInstance().newXPath();
        
        verifyModules(responseDoc, xpath);
        verifyPortlets(responseDoc, xpath);
        verifyMenuItems(responseDoc, xpath);

    }

    private void verifyModules(Document responseDoc, XPath xpath) throws XPathExpressionException
    {
        // NODESET makes evaluate return a NodeList, whose length is the number of Module elements
        // under Modules.
        NodeList modulesList =  (NodeList)xpath.evaluate(MODULE_NODE, responseDoc, XPathConstants.NODESET);

        // FIXME: Needs to be dynamically evaluated.
        assertEquals(modulesList.getLength(), 6);
        
        // STRING evaluation yields the text of the first matching node, so this compares the
        // DisplayName child of the UserTasks module.
        assertEquals(xpath.evaluate(USER_TASK_MODULE_NODE + DISPLAY_NAME_NODE, responseDoc, XPathConstants.STRING), "User Tasks");
        
        verifyPermissionForUserTaskModule(responseDoc, xpath);
    }

    private void verifyPermissionForUserTaskModule(Document responseDoc, XPath xpath)
            throws XPathExpressionException
    {
        NodeList permissionsList =  (NodeList)xpath.evaluate(USER_TASKS_PERMISSION_NODE, responseDoc, XPathConstants.NODESET);
        
        // The UserTasks module must list exactly five permissions, each of which is then checked
        // by name below.
        assertEquals(permissionsList.getLength(), 5);
        
        // The predicate keeps only the Permission whose Name child equals PerformTask, then reads
        // its DisplayName.
        assertEquals(xpath.evaluate(USER_TASKS_PERMISSION_NODE +  "[Name='PerformTask']" + DISPLAY_NAME_NODE, responseDoc, XPathConstants.STRING), "Perform Task");
        
        assertEquals(xpath.evaluate(USER_TASKS_PERMISSION_NODE +  "[Name='PerformOthersTasks']" + DISPLAY_NAME_NODE, responseDoc, XPathConstants.STRING), "Perform Others Tasks");
        
        assertEquals(xpath.evaluate(USER_TASKS_PERMISSION_NODE +  "[Name='OverrideExternalTasks']" + DISPLAY_NAME_NODE, responseDoc, XPathConstants.STRING), "Override External Tasks");
        
        assertEquals(xpath.evaluate(USER_TASKS_PERMISSION_NODE +  "[Name='AssignTask']" + DISPLAY_NAME_NODE, responseDoc, XPathConstants.STRING), "Assign Task");
        
        assertEquals(xpath.evaluate(USER_TASKS_PERMISSION_NODE +  "[Name='AssignTaskToOthers']" + DISPLAY_NAME_NODE, responseDoc, XPathConstants.STRING), "Assign Task To Others");
    }
  
    private void verifyMenuItems(Document responseDoc, XPath xpath) throws XPathExpressionException
    {
        NodeList menuItemsList =  (NodeList)xpath.evaluate(MENU_ITEM_NODE, responseDoc, XPathConstants.NODESET);
        
        // The double slash counts MenuItem elements at any depth, nested ones included.
        assertEquals(menuItemsList.getLength(), 7);
        
        assertEquals(xpath.evaluate(USER_TASK_MENU_ITEM + DISPLAY_NAME_NODE, responseDoc, XPathConstants.STRING), "User Tasks");
        
        assertEquals(xpath.evaluate(USER_TASK_MENU_ITEM + MAPPINGS, responseDoc, XPathConstants.STRING), "userTasksAction.do?method=getUserTasks");
        
        // Permissions required by the User Tasks menu item, read from its Authorization element.
        NodeList permissions = (NodeList)xpath.evaluate(USER_TASK_MENU_ITEM + PERMISSION_NODE, responseDoc, XPathConstants.NODESET);
        
        assertEquals(permissions.getLength(), 1);

        // Picks the permission by its permissionName attribute and checks it belongs to the
        // UserTasks module.
        assertEquals(xpath.evaluate(USER_TASK_MENU_ITEM + PERMISSION_NODE + "[@permissionName='PerformTask']" + MODULE_NAME_ATTRIBUTE, responseDoc, XPathConstants.STRING), USER_TASKS);
    }
    
    private void verifyPortlets(Document responseDoc, XPath xpath) throws XPathExpressionException
    {
        // TODO Check how portlets are created because there is none currently in the database.
        NodeList portletList =  (NodeList)xpath.evaluate(PORTLET_NODE, responseDoc, XPathConstants.NODESET);
        // Expects an empty Portlets list, so any portlet in the data makes this fail.
        assertEquals(portletList.getLength(), 0);
    }
   
}
