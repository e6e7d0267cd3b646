/*
 * Publishes a fixed XML description of the workflow component to HTTP clients. The description
 * covers its modules and their permissions, a Workflow menu of items and a subgroup, and a set of
 * dashboard portlets, where every menu item and portlet names the module permission that gates it.
 * The constructor assembles the whole document once into the xml template. Each GET on /component
 * copies that template with #BASE_URI# replaced by the request's base URI and returns it as the
 * body of a 200 response. Apart from the injected UriInfo, nothing in the instance changes after
 * construction.
 */
package com.sysavio.workflow.rest.services;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The method here carries no JAX-RS annotations of its own. The path, the GET verb and the XML
 * media type come from the annotations on IComponentService, so changing the endpoint means
 * editing the interface.
 */
public class ComponentService implements IComponentService {
    /**
     * The JAX-RS runtime injects this field; the constructor does not set it. On an instance made
     * with plain new outside the runtime it stays null, and getComponentMetadata would then fail
     * with a NullPointerException on its first line.
     */
    @Context
    UriInfo uriInfo;
    /**
     * Template text built once in the constructor, holding the placeholder #BASE_URI# exactly
     * once, inside DefaultLocation. Because String is immutable, replace in getComponentMetadata
     * yields a new string and leaves this template untouched, so every request starts from the
     * same placeholder. Being final, it can only be changed through the constructor's single
     * assignment.
     */
    private final String xml;

    /**
     * Builds the response in three steps: read the base URI of the current request, substitute it
     * into the template, and wrap the result in an OK response. The interface's HeaderParam
     * binding fills the argument from the Authorization request header.
     */
    @Override
    public Response getComponentMetadata(String authorizationHeader) {
        // getBaseUri gives the application's root URI for this request, so DefaultLocation follows
        // the host, port and context path the client actually used. Worked example: a base URI
        // text of length 20 ending in '/' is cut by substring(0, 19) to its first 19 characters.
        // The last character is removed whatever it is, and an empty string would make
        // substring(0, -1) throw StringIndexOutOfBoundsException. replace swaps every occurrence,
        // which in this template is the single one in DefaultLocation.
        final String baseUri = uriInfo.getBaseUri().toString();
        // the base URI ends with a slash, which is dropped before substitution
        final String returnXML = xml.replace("#BASE_URI#", baseUri.substring(0, baseUri.length() - 1));
        // Response.ok with a String entity sets status 200 and uses the string as the body. The
        // Content-Type is not set here, so it comes from the Produces annotation on the interface,
        // application/xml.
        final Response.ResponseBuilder builder = Response.ok(returnXML);
        // A new Response is built on every call, so no response object is shared between requests.
        return builder.build();
    }

    /**
     * Builds the template once for the whole lifetime of the instance. The document lists six
     * modules: Home, WorkOrderManagement, ResourceManagement, UserTasks, Monitoring and Plugins.
     * Under MenuItems, the Workflow group holds Work Orders, Pause / Resume all, Resources, the
     * Monitoring group with three items, and User Tasks, whose Authorization names two UserTasks
     * permissions. Seven portlets are active, and each portlet's Path is "#Portlet.Workflow."
     * followed by its Name. For example, WO_STATUS maps to #Portlet.Workflow.WO_STATUS.
     */
    public ComponentService() {
        // Every Authorization entry below names a Permission by permissionName and moduleName.
        // These must match a Name declared under Modules, letter for letter. For example,
        // "View"/"WorkOrderManagement" refers to the View permission of the WorkOrderManagement
        // module. Renaming a module or permission means updating every reference to it. The text
        // is raw XML with no escaping step, so "&" must be written as "&amp;" (as in "Resources
        // &amp; Components"), and "<" must be escaped in the same way. The GEO_REDUNDANCY portlet
        // sits inside an XML comment, so it is not part of the document that readers of the
        // response parse. A "--" sequence inside that comment would make the whole response
        // malformed. Removing the comment markers would publish that portlet. The inner Monitoring
        // MenuGroup is nested under Workflow's Children and sets no mergeRequired attribute,
        // unlike the outer group.
        xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<Component xmlns=\"http://www.ericsson.com/neptune/component\">"
                + "<Name>workflow</Name>"
                + "<DisplayName>workflow</DisplayName>"
                + "<Locations>"
                + "<DefaultLocation>#BASE_URI#</DefaultLocation>"
                + "</Locations>"
                + "<Modules>"

                + "<Module>"
                + "<Name>Home</Name>"
                + "<DisplayName>Home</DisplayName>"
                + "<Permissions>"
                + "<Permission>"
                + "<Name>Dashboard</Name>"
                + "<DisplayName>Dashboard</DisplayName>"
                + "</Permission>"
                + "</Permissions>"
                + "</Module>"

                + "<Module>"
                + "<Name>WorkOrderManagement</Name>"
                + "<DisplayName>Work Order Management</DisplayName>"
                + "<Permissions>"
                + "<Permission>"
                + "<Name>View</Name>"
                + "<DisplayName>View</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>Create</Name>"
                + "<DisplayName>Create</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>Modify</Name>"
                + "<DisplayName>Modify</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>Delete</Name>"
                + "<DisplayName>Delete</DisplayName>"
                + "</Permission>"
                + "</Permissions>"
                + "</Module>"

                + "<Module>"
                + "<Name>ResourceManagement</Name>"
                + "<DisplayName>Resource Management</DisplayName>"
                + "<Permissions>"
                + "<Permission>"
                + "<Name>View</Name>"
                + "<DisplayName>View</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>Create</Name>"
                + "<DisplayName>Create</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>Modify</Name>"
                + "<DisplayName>Modify</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>Delete</Name>"
                + "<DisplayName>Delete</DisplayName>"
                + "</Permission>"
                + "</Permissions>"
                + "</Module>"

                + "<Module>"
                + "<Name>UserTasks</Name>"
                + "<DisplayName>User Tasks</DisplayName>"
                + "<Permissions>"
                + "<Permission>"
                + "<Name>PerformTask</Name>"
                + "<DisplayName>Perform Task</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>PerformOthersTasks</Name>"
                + "<DisplayName>Perform Others Tasks</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>OverrideExternalTasks</Name>"
                + "<DisplayName>Override External Tasks</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>AssignTask</Name>"
                + "<DisplayName>Assign Task</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>AssignTaskToOthers</Name>"
                + "<DisplayName>Assign Task To Others</DisplayName>"
                + "</Permission>"
                + "</Permissions>"
                + "</Module>"

                + "<Module>"
                + "<Name>Monitoring</Name>"
                + "<DisplayName>Monitoring</DisplayName>"
                + "<Permissions>"
                + "<Permission>"
                + "<Name>View</Name>"
                + "<DisplayName>View</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>Create</Name>"
                + "<DisplayName>Create</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>Modify</Name>"
                + "<DisplayName>Modify</DisplayName>"
                + "</Permission>"
                + "<Permission>"
                + "<Name>Delete</Name>"
                + "<DisplayName>Delete</DisplayName>"
                + "</Permission>"
                + "</Permissions>"
                + "</Module>"

                + "<Module>"
                + "<Name>Plugins</Name>"
                + "<DisplayName>Plugins</DisplayName>"
                + "<Permissions>"
                + "<Permission>"
                + "<Name>View</Name>"
                + "<DisplayName>View</DisplayName>"
                + "</Permission>"
                + "</Permissions>"
                + "</Module>"

                + "</Modules>"
                + "<MenuItems>"
                + "<MenuGroup mergeRequired=\"false\">"
                + "<Name>Workflow</Name>"
                + "<DisplayName>Workflow</DisplayName>"
                + "<Children>"

                + "<MenuItem>"
                + "<Name>Work Orders</Name>"
                + "<DisplayName>Work Orders</DisplayName>"
                + "<Url>"
                + "<Path>workOrderSearch.do?method=getWorkOrderSearchPage</Path>"
                + "</Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"WorkOrderManagement\"/>"
                + "</Authorization>"
                + "</MenuItem>"

                + "<MenuItem>"
                + "<Name>Pause / Resume all</Name>"
                + "<DisplayName>Pause / Resume all</DisplayName>"
                + "<Url>"
                + "<Path>pauseResumeAction.do?method=goToLogin</Path>"
                + "</Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"Modify\" moduleName=\"WorkOrderManagement\"/>"
                + "</Authorization>"
                + "</MenuItem>"

                + "<MenuItem>"
                + "<Name>Resources</Name>"
                + "<DisplayName>Resources</DisplayName>"
                + "<Url>"
                + "<Path>/resourcesListManagement.do?method=getResourcesList</Path>"
                + "</Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"ResourceManagement\"/>"
                + "</Authorization>"
                + "</MenuItem>"

                + "<MenuGroup>"
                + "<Name>Monitoring</Name>"
                + "<DisplayName>Monitoring</DisplayName>"
                + "<Children>"
                + "<MenuItem>"
                + "<Name>Repository Browser</Name>"
                + "<DisplayName>Repository Browser</DisplayName>"
                + "<Url>"
                + "<Path>repositoryBrowsing.do?method=getRepository</Path>"
                + "</Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"Monitoring\"/>"
                + "</Authorization>"
                + "</MenuItem>"

                + "<MenuItem>"
                + "<Name>Storage</Name>"
                + "<DisplayName>Storage</DisplayName>"
                + "<Url>"
                + "<Path>listStorage.do</Path>"
                + "</Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"Monitoring\"/>"
                + "</Authorization>"
                + "</MenuItem>"

                + "<MenuItem>"
                + "<Name>Response Time Report</Name>"
                + "<DisplayName>Response Time Report</DisplayName>"
                + "<Url>"
                + "<Path>responsetime.do?method=getResponseTimes</Path>"
                + "</Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"Monitoring\"/>"
                + "</Authorization>"
                + "</MenuItem>"
                + "</Children>"
                + "</MenuGroup>"

                + "<MenuItem>"
                + "<Name>User Tasks</Name>"
                + "<DisplayName>User Tasks</DisplayName>"
                + "<Url>"
                + "<Path>userTasksAction.do?method=getUserTasks</Path>"
                + "</Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"PerformTask\" moduleName=\"UserTasks\"/>"
                + "<Permission permissionName=\"PerformOthersTasks\" moduleName=\"UserTasks\"/>"
                + "</Authorization>"
                + "</MenuItem>"

                + "</Children>"
                + "</MenuGroup>"
                + "</MenuItems>"
                + "<Portlets>"

                + "<Portlet>"
                + "<Name>USER_TASK_LIST</Name>"
                + "<DisplayName>Assigned Tasks</DisplayName>"
                + "<Url><Path>#Portlet.Workflow.USER_TASK_LIST</Path></Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"PerformTask\" moduleName=\"UserTasks\"/>"
                + "</Authorization>"
                + "</Portlet>"

                + "<Portlet>"
                + "<Name>WO_STATUS</Name>"
                + "<DisplayName>Work Order Status</DisplayName>"
                + "<Url><Path>#Portlet.Workflow.WO_STATUS</Path></Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"WorkOrderManagement\"/>"
                + "</Authorization>"
                + "</Portlet>"

                + "<Portlet>"
                + "<Name>ACTIVE_RESOURCES</Name>"
                + "<DisplayName>Active Work Orders</DisplayName>"
                + "<Url><Path>#Portlet.Workflow.ACTIVE_RESOURCES</Path></Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"WorkOrderManagement\"/>"
                + "</Authorization>"
                + "</Portlet>"

                + "<Portlet>"
                + "<Name>RESOURCE_GROUP_QUEUE_LIST</Name>"
                + "<DisplayName>Queues</DisplayName>"
                + "<Url><Path>#Portlet.Workflow.RESOURCE_GROUP_QUEUE_LIST</Path></Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"ResourceManagement\"/>"
                + "</Authorization>"
                + "</Portlet>"

                + "<Portlet>"
                + "<Name>RESOURCE_LIST</Name>"
                + "<DisplayName>Resources &amp; Components</DisplayName>"
                + "<Url><Path>#Portlet.Workflow.RESOURCE_LIST</Path></Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"ResourceManagement\"/>"
                + "</Authorization>"
                + "</Portlet>"

                + "<!--  This portlet is only for Geo Redundancy. It's only supposed to be included if the setup is geo redundant, so we need more logic to determine that, instead of simply including it in a hard-coded XML"
                + "<Portlet>"
                + "<Name>GEO_REDUNDANCY</Name>"
                + "<DisplayName>Geo Redundancy</DisplayName>"
                + "<Url>"
                + "<Path>#Portlet.Workflow.GEO_REDUNDANCY</Path>"
                + "</Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"ResourceManagement\"/>"
                + "</Authorization>"
                + "</Portlet>"
                + "-->"

                + "<Portlet>"
                + "<Name>BUSINESS_CONTINUANCE</Name>"
                + "<DisplayName>Cluster Status</DisplayName>"
                + "<Url><Path>#Portlet.Workflow.BUSINESS_CONTINUANCE</Path></Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"View\" moduleName=\"ResourceManagement\"/>"
                + "</Authorization>"
                + "</Portlet>"

                + "<Portlet>"
                + "<Name>WFS.QueuedUserTasksPortlet</Name>"
                + "<DisplayName>Queued Tasks</DisplayName>"
                + "<Url><Path>#Portlet.Workflow.WFS.QueuedUserTasksPortlet</Path></Url>"
                + "<Authorization>"
                + "<Permission permissionName=\"AssignTask\" moduleName=\"UserTasks\"/>"
                + "</Authorization>"
                + "</Portlet>"

                + "</Portlets>"
                + "</Component>";

    }
}
