/*
 * Supplies a PMM tab for the portal, gated by the user's roles, and contributes no portlets and no
 * services. listTabs builds up to four groups (Titles, Schedules, Partners, Services), each
 * holding one panel per matching role. Every panel shows a frame of the same fixed URL.
 */
package com.sysavio.cms.ui.workflow.client;

import com.sysavio.cms.portal.ui.widget.client.ComponentBase;
import com.sysavio.cms.portal.ui.widget.client.common.Service;
import com.sysavio.cms.portal.ui.widget.client.panel.PanelBase;
import com.sysavio.cms.portal.ui.widget.client.panel.PanelGroup;
import com.sysavio.cms.portal.ui.widget.client.panel.SimplePanel;
import com.sysavio.cms.portal.ui.widget.client.security.NeptuneSecurity;
import com.sysavio.cms.portal.ui.widget.client.toolkit.FrameWidget;

import java.util.ArrayList;
import java.util.List;

public class PMMComponent extends ComponentBase {

	@Override
	public List<SimplePanel> listPortlets(NeptuneSecurity user) {
		List<SimplePanel> portlets = new ArrayList<SimplePanel>();

		return portlets;
	}

	@Override
	public <E extends Service> List<E> listServices(Class<E> clazz,NeptuneSecurity user) 
	{
		return new ArrayList<E>();
	}
	
	@Override
	public List<PanelBase> listTabs(NeptuneSecurity user) 
	{
		List<PanelBase> tabs = new ArrayList<PanelBase>();
		
		List<PanelBase> pmm = new ArrayList<PanelBase>();
		List<PanelBase> titles = new ArrayList<PanelBase>();
		// Titles_View alone yields two panels, Internal Search and External Search, and
		// Titles_Create adds a third panel, Create.
		if(user.isUserInRole("Titles_View")) {
			SimplePanel titlesInternalSearch = new SimplePanel("Internal Search", createFrame("http://www.google.com"));
			titles.add(titlesInternalSearch);			
			SimplePanel titlesExternalSearch = new SimplePanel("External Search", createFrame("http://www.google.com"));
			titles.add(titlesExternalSearch);			
		}
		if(user.isUserInRole("Titles_Create")) {
			SimplePanel titlesCreate =  new SimplePanel("Create", createFrame("http://www.google.com"));
			titles.add(titlesCreate);						
		}		
		// A group is added only when at least one of its roles matched, so a user without any
		// Titles role sees no empty Titles group.
		if(titles.size()>0)
			pmm.add(new PanelGroup("Titles", titles));

		List<PanelBase> schedules = new ArrayList<PanelBase>();
		if(user.isUserInRole("Schedules_View")) {			
			SimplePanel schedulesView = new SimplePanel("View", createFrame("http://www.google.com"));
			schedules.add(schedulesView);			
		}	
		if(user.isUserInRole("Schedules_Create")) {
			SimplePanel schedulesCreate = new SimplePanel("Create", createFrame("http://www.google.com"));
			schedules.add(schedulesCreate);						
		}		
		if(schedules.size()>0)
			pmm.add(new PanelGroup("Schedules", schedules));
			
		List<PanelBase> partners = new ArrayList<PanelBase>();
		if(user.isUserInRole("Partners_View")) {
			SimplePanel partnersView = new SimplePanel("View", createFrame("http://www.google.com"));
			partners.add(partnersView);
		}
		if(user.isUserInRole("Partners_Create")) {
			SimplePanel partnersCreate = new SimplePanel("Create", createFrame("http://www.google.com"));
			partners.add(partnersCreate);
		}
		if(partners.size()>0)
			pmm.add(new PanelGroup("Partners", partners));

		List<PanelBase> services = new ArrayList<PanelBase>();
		if(user.isUserInRole("Services_View")) {
			SimplePanel servicesView = new SimplePanel("View", createFrame("http://www.google.com"));
			services.add(servicesView);
		}
		if(user.isUserInRole("Services_Create")) {
			SimplePanel servicesCreate = new SimplePanel("Create", createFrame("http://www.google.com"));
			services.add(servicesCreate);
		}
		if(services.size()>0)
			pmm.add(new PanelGroup("Services", services));

		// Likewise, the PMM tab appears only if some group was built, and a user with none of the
		// eight roles gets an empty tab list. For example, holding only Schedules_Create gives
		// PMM, then Schedules, then Create.
		if(pmm.size()>0)
			tabs.add(new PanelGroup("PMM", pmm));
		
		return tabs;
	}
	
	private FrameWidget createFrame(String url) {
		FrameWidget frame = new FrameWidget(url);
		// Every frame gets the same fixed size of 1200 by 1200 pixels.
		frame.setSize("1200px", "1200px");
		return frame;
	}
}
