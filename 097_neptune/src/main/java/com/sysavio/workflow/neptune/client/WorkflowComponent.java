/*
 * Builds the workflow module's dashboard portlets and top-level menu tabs on the client, choosing
 * each one by the current user's roles through NeptuneSecurity. listTabs decides which tab groups
 * appear, and the private builders fill each group with WidgetMenuItem leaves. Each leaf owns a
 * full-size SimpleContainer. When its anchor changes, its listener calls showFrame, which replaces
 * the container's contents with a FrameWidget loading a server URL. Some listeners read the anchor
 * to pick the URL and pass part of it through.
 */
package com.sysavio.workflow.neptune.client;

import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.application.PortletFactory;
import com.sysavio.neptune.widgettoolkit.client.application.Service;
import com.sysavio.neptune.widgettoolkit.client.component.ComponentBase;
import com.sysavio.neptune.widgettoolkit.client.menu.GroupMenuItem;
import com.sysavio.neptune.widgettoolkit.client.menu.MenuItemBase;
import com.sysavio.neptune.widgettoolkit.client.menu.MenuItemProxy;
import com.sysavio.neptune.widgettoolkit.client.menu.WidgetMenuItem;
import com.sysavio.neptune.widgettoolkit.client.security.NeptuneSecurity;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.FrameWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.container.Portlet;
import com.sysavio.neptune.widgettoolkit.client.widget.container.SimpleContainer;

import java.util.ArrayList;
import java.util.List;

public class WorkflowComponent extends ComponentBase {

	@Override
	public List<PortletFactory> listPortlets(final NeptuneSecurity security) {
		// Users without Home_Dashboard get null rather than an empty list, so callers must handle
		// a null result.
		if (!security.isUserInRole("Home_Dashboard")) {
			return null;
		}
		List<PortletFactory> portletFactories = new ArrayList<PortletFactory>();
		// -1 marks "not configured". If the lookup yields null, a non-string or text that is not
		// an integer, the exception is swallowed and 10000 is used. For example "5000" gives 5000.
		// An explicit "-1" also falls back to 10000.
		int confRefreshTimeMillis=-1;
		try{
			confRefreshTimeMillis = Integer.parseInt((String)info.get("workflow.portlets.refreshTime"));
		}
		catch(Exception e){}
		final int refreshTimeMillis = (confRefreshTimeMillis!=-1?confRefreshTimeMillis:10000);
		// Each factory builds its portlet once, when the factory is created. getInstance reloads
		// and returns that same instance on every call, and release does nothing, so one portlet
		// object is reused for the factory's lifetime.
		portletFactories.add(new PortletFactory() {
			UserTaskListPortlet portlet = new UserTaskListPortlet(security, refreshTimeMillis);
			@Override
			public Portlet getInstance() {
				portlet.reload();
				return portlet;
			}
			@Override
			public void release(Portlet portlet) {}
		});
		portletFactories.add(new PortletFactory() {
			WOStatusPortlet portlet = new WOStatusPortlet(security, refreshTimeMillis);
			@Override
			public Portlet getInstance() {
				portlet.reload();
				return portlet;
			}
			@Override
			public void release(Portlet portlet) {}
		});
		portletFactories.add(new PortletFactory() {
			ResourceListPortlet portlet = new ResourceListPortlet(security, refreshTimeMillis);
			@Override
			public Portlet getInstance() {
				portlet.reload();
				return portlet;
			}
			@Override
			public void release(Portlet portlet) {}
		});
		portletFactories.add(new PortletFactory() {
			ResourceGroupQueueListPortlet portlet = new ResourceGroupQueueListPortlet(security, refreshTimeMillis);
			@Override
			public Portlet getInstance() {
				portlet.reload();
				return portlet;
			}
			@Override
			public void release(Portlet portlet) {}
		});
		return portletFactories;
	}

	@Override
	public <E extends Service> List<E> listServices(Class<E> clazz, NeptuneSecurity security) {
		List<E> services = new ArrayList<E>();
		
		// This component contributes no services: the list is always empty, whatever clazz is.
		return services;
	}
	
	@Override
	public List<MenuItemBase> listTabs(NeptuneSecurity security) {
		List<MenuItemBase> menuitems = new ArrayList<MenuItemBase>();
		if (security.isUserInRole("Home_Dashboard")) {
			menuitems.add(getDashboardMenu(security));
		}
		if (security.isUserInRole("WorkOrderManagement_Create") || security.isUserInRole("WorkOrderManagement_View")) {
			menuitems.add(getWorkOrdersMenu(security));
		}
		if (security.isUserInRole("ResourceManagement_Create")||security.isUserInRole("ResourceManagement_View")) {
			menuitems.add(getResourcesMenu(security));
		}
		if (security.isUserInRole("Monitoring_Create")||security.isUserInRole("Monitoring_View")) {
			menuitems.add(getMonitoringMenu(security));
		}
		// The Admin tab is gated by the same Monitoring roles as the Monitoring tab.
		if (security.isUserInRole("Monitoring_Create")||security.isUserInRole("Monitoring_View")) {
			menuitems.add(getAdminMenu(security));
		}
		if (security.isUserInRole("UserTasks_PerformTask")||security.isUserInRole("UserTasks_PerformOthersTasks")) {
			menuitems.add(getUserTasksMenu(security));
		}
		if (security.isUserInRole("Reporting_View")) {
			menuitems.add(getReportsMenu(security));
		}
		return menuitems;
	}
	
	private MenuItemBase getDashboardMenu(NeptuneSecurity security) {
		return createMenuItem("/workflow/dashboardview.do?method=getDashBoard","Dashboard");
	}

	/**
	 * Only called when the user has Create or View, so the returned group always holds at least
	 * one item.
	 */
	private MenuItemBase getWorkOrdersMenu(NeptuneSecurity security) {
		List<MenuItemBase> menuitems = new ArrayList<MenuItemBase>();
		if (security.isUserInRole("WorkOrderManagement_Create")) {
			menuitems.add(createMenuItem("/workflow/wfsprocess.do?method=createWorkOrderSetup", "Create"));
		}
		if (security.isUserInRole("WorkOrderManagement_View")) {
			// One panel is shared by the Search item. The listener picks the page from the anchor:
			// "Status=Open" drops "Status" plus one separator character, giving status=Open. Any
			// other anchor shows the search page.
			final SimpleContainer panel = new SimpleContainer ();
			panel.setSize("100%","100%");
			WidgetMenuItem.AnchorChangeListener listener = new WidgetMenuItem.AnchorChangeListener(){
				public void anchorChanged(String anchor){
					if(anchor.startsWith("Status")){
						String url = "/workflow/workOrderDetailsAction.do?method=getWorkOrdersBySearch&sourcePage=dashBoard&status="+
							anchor.substring("Status".length()+1);
						showFrame(panel, url);
					} else {
						showFrame(panel, "/workflow/workOrderSearch.do?method=getWorkOrderSearchPage");
					}
				}
			};
			menuitems.add(createMenuItem("Search", panel, listener));
			// Nested inside the View check, so Pause All/Resume All needs both
			// WorkOrderManagement_View and WorkOrderManagement_Modify.
			if (security.isUserInRole("WorkOrderManagement_Modify")) {
				menuitems.add(createMenuItem("/workflow/pauseResumeAction.do?method=goToLogin", "Pause All/Resume All"));
			}
			List<MenuItemBase> submenuitems = new ArrayList<MenuItemBase>();
			submenuitems.add(createMenuItem("/workflow/viewtemplate.do?method=selectTemplateDetails", "View"));
			submenuitems.add(createMenuItem("/workflow/viewselectorkeys.do?method=getSelectorKeyDetails","View Selector Keys"));
			menuitems.add(new GroupMenuItem("Templates", submenuitems));
		}
		return new GroupMenuItem("Work Orders", menuitems);
	}
	
	private MenuItemBase getResourcesMenu(NeptuneSecurity security) {
		List<MenuItemBase> menuitems = new ArrayList<MenuItemBase>();
		
		if (security.isUserInRole("ResourceManagement_View")) {
			final SimpleContainer panel = new SimpleContainer ();
			panel.setSize("100%","100%");
			WidgetMenuItem.AnchorChangeListener listener = new WidgetMenuItem.AnchorChangeListener(){
				public void anchorChanged(String anchor){
					// The anchor's text after the keyword and one separator is appended as query
					// parameters. For example "Modify?id=5" yields "...getResourceDetails&id=5",
					// and "Queue?id=5" yields "...getResourceGroupQueue&id=5".
					if(anchor.startsWith("Modify")){
						showFrame(panel, "/workflow/resourceManagement.do?method=getResourceDetails&"+anchor.substring("Modify".length()+1));
					}
					else if(anchor.startsWith("Queue")){
						showFrame(panel, "/workflow/resourceGroupQueueManagement.do?method=getResourceGroupQueue&"+anchor.substring("Queue".length()+1));
					}
					else {
						showFrame(panel, "/workflow/resourcesListManagement.do?method=getResourcesList");
				    }
				}
			};
			menuitems.add(createMenuItem("View", panel, listener));
		}
		
		if (security.isUserInRole("ResourceManagement_Create")) {
			menuitems.add(createMenuItem("/workflow/resourceManagement.do?method=getResourceTypeDetails", "Create"));
		}
		if (security.isUserInRole("Plugins_View")) {
			List<MenuItemBase> items = new ArrayList<MenuItemBase>();
			items.add(createMenuItem("/workflow/plugins.do?method=getResourceTypePlugins","View"));
			// Types receives a copy taken before items is cleared and refilled. Groups then
			// receives items itself.
			menuitems.add(new GroupMenuItem("Types", new ArrayList<MenuItemBase>(items)));
			items.clear();
			items.add(createMenuItem("/workflow/plugins.do?method=getResourceGroupPlugins","View"));
			menuitems.add(new GroupMenuItem("Groups", items));
		}
		return new GroupMenuItem("Resources", menuitems);
	}
	
	/**
	 * Returns a MenuItemProxy rather than a GroupMenuItem. Both subgroups are built from the same
	 * two roles, and because the method is only called when one of them is held, neither subgroup
	 * is empty.
	 */
	private MenuItemBase getAdminMenu(NeptuneSecurity security) {
		List<MenuItemBase> menuitems = new ArrayList<MenuItemBase>();
		List<MenuItemBase> submenuitems = new ArrayList<MenuItemBase>();
		if(security.isUserInRole("Monitoring_View")){
			submenuitems.add(createMenuItem("/workflow/toModule.do?prefix=/sysmonui&page=/checkAlertServerStatus.do?method=toListAlerts", "View"));
		}
		if(security.isUserInRole("Monitoring_Create")){
			submenuitems.add(createMenuItem("/workflow/toModule.do?prefix=/sysmonui&page=/checkAlertServerStatus.do?method=toCreateAlert", "Create"));
		}
		// The list is copied because submenuitems is cleared and reused for Alert Patterns
		// straight after.
		menuitems.add(new GroupMenuItem("Alerts", new ArrayList<MenuItemBase>(submenuitems)));
		
		submenuitems.clear();
		if(security.isUserInRole("Monitoring_View")){
			submenuitems.add(createMenuItem("/workflow/toModule.do?prefix=/sysmonui&page=/checkAlertServerStatus.do?method=toListAlertPatterns", "View"));
		}
		if(security.isUserInRole("Monitoring_Create")){
			submenuitems.add(createMenuItem("/workflow/toModule.do?prefix=/sysmonui&page=/checkAlertServerStatus.do?method=toCreateAlertPattern", "Create"));
		}
		menuitems.add(new GroupMenuItem("Alert Patterns", new ArrayList<MenuItemBase>(submenuitems)));
		return new MenuItemProxy("Admin", menuitems);
	}
	
	private MenuItemBase getMonitoringMenu(NeptuneSecurity security) {
		List<MenuItemBase> menuitems = new ArrayList<MenuItemBase>();
		// A user holding only Monitoring_Create gets a Monitoring group with no items.
		if(security.isUserInRole("Monitoring_View")){
			menuitems.add(createMenuItem("/workflow/toModule.do?prefix=/sysmonui&page=/checkAlertServerStatus.do?method=toListAlertHistory","View Alert History"));
			menuitems.add(createMenuItem("/workflow/repositoryBrowsing.do?method=getRepository","Repository Browser"));
		}
		return new GroupMenuItem("Monitoring", menuitems);
	}
	
	private MenuItemBase getUserTasksMenu(NeptuneSecurity security) {
		final SimpleContainer panel = new SimpleContainer ();
		panel.setSize("100%","100%");
		WidgetMenuItem.AnchorChangeListener listener = new WidgetMenuItem.AnchorChangeListener(){
			public void anchorChanged(String anchor){
				if(anchor.startsWith("Perform")){
					// Only "Perform" is checked, but eleven characters ("Perform?id=") are cut. So
					// "Perform?id=42" gives task=42. Any other anchor shows the task list.
					showFrame(panel, "/workflow/wfstask.do?method=selectTaskInstance&task=" + anchor.substring("Perform?id=".length()));
				} else {
					showFrame(panel, "/workflow/userTasksAction.do?method=getUserTasks");
				}
			}
		};
		return createMenuItem("User Tasks", panel, listener);
	}
	
	/**
	 * Random.nextDouble returns a value in [0, 1), rendered as a decimal string such as "0.4271".
	 */
	private String getRandom() {
		return String.valueOf(Random.nextDouble());
	}

	private MenuItemBase getReportsMenu(NeptuneSecurity security) {
		return createMenuItem("/workflow/reports.do?method=getReportsList", "Reports");
	}
	
	/**
	 * Each call builds its own panel. Every anchor change, whatever the anchor, reloads the same
	 * fixed url into it.
	 */
	private MenuItemBase createMenuItem(final String url, String name) {
		final SimpleContainer panel = new SimpleContainer ();
		panel.setSize("100%","100%");
		return new WidgetMenuItem(name, panel, new WidgetMenuItem.AnchorChangeListener(){
			@Override
			public void anchorChanged(String anchor) {
				showFrame(panel, url);
			}
		});
	}
	
	/**
	 * Used where a listener must share a panel built by the caller.
	 */
	private MenuItemBase createMenuItem(String name, Widget frame, WidgetMenuItem.AnchorChangeListener listener) {
		return new WidgetMenuItem(name, frame, listener);
	}
	
	// Appends a random parameter so the browser does not serve a cached page
	private void showFrame(Panel frameHolder, String frameURL) {
		// Clearing first keeps at most one frame in the holder, so the new page replaces the old
		// one instead of stacking below it.
		frameHolder.clear();
		FrameWidget frame = new FrameWidget();
		// A frameBorder of "0" suppresses the browser's default iframe border.
		frame.getElement().setAttribute("frameBorder", "0");
		String randomizer = "&random="+getRandom();
		// With a query already present, "/a.do?method=x" becomes "/a.do?method=x&random=0.42".
		// Without one, "/a" becomes "/a?&random=0.42", since the randomizer already starts with
		// "&".
		if(frameURL.contains("?")) {
			frameURL += randomizer;
		}
		else {
			frameURL += "?"+randomizer;
		}
		frame.setUrl(frameURL);
		frameHolder.add(frame);
	}	

}
