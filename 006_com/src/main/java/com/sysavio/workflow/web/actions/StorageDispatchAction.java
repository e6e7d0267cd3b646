/*
 * Serves the Struts requests that manage SAN drive storage records: opening the create page,
 * loading one drive into a form for editing, saving new or edited drives, deleting selected drives
 * and exporting the drive list as a report. The save, detail and delete handlers look up
 * SANManagement from the default ServiceRegistry and catch any failure. Each records an info or
 * error message key on the request and forwards by a logical name. The two private converters
 * carry values between the string fields of StorageForm and the typed SANDrive entity, turning
 * empty or bad input into defaults.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.util.ListPage;
import com.evtario.web.util.ListPager;
import com.evtario.web.util.ReportUtil;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.web.formbeans.StorageForm;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class StorageDispatchAction extends BaseDispatchAction{
	
	ActionMessages msgorerrors = null; 
    
    private static final Logger logger = Logger.getLogger(StorageDispatchAction.class);
	
	/**
	 * Logical forward names; each must match a forward in this action's mapping, or findForward
	 * returns null.
	 */
	private final static String REDIRECT_TO_CREATE_STORAGE_PAGE = "createDrive";
	private final static String REDIRECT_TO_STORAGE_DETAILS_PAGE = "driveDetails";
	private final static String REDIRECT_TO_SAVE_CREATED_STORAGE_PAGE ="saveCreatedDrive";
	private final static String REDIRECT_TO_SAVE_MODIFIED_STORAGE_PAGE = "saveModifiedDrive";
	private final static String REDIRECT_TO_DELETE_STORAGE_PAGE = "deleteDrive";
	
	public ActionForward toCreateStorage(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
		
		 // Only forwards; no drive is loaded, so the page starts from whatever form Struts
		 // supplies.
		 return actionMapping.findForward(REDIRECT_TO_CREATE_STORAGE_PAGE);
		
	}
	
	public ActionForward toStorageDetails(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
		
		ActionMessages msgorerrors = new ActionMessages();
		try{
			// A missing or non-numeric id makes Long.parseLong throw, which lands in the catch
			// below and shows the storage.details error.
			String id = request.getParameter("id");
			
		     ServiceRegistry registry = ServiceRegistry.getDefault();
			 SANManagement sanmanager = registry.lookup(SANManagement.class);
			 SANDrive sandrive = sanmanager.findSANDrive(Long.parseLong(id));
			
			 // When no drive has that id, no form is put on the request and no message is added,
			 // yet the details page is still shown.
			 if(sandrive != null){
				StorageForm form = convertBeanToForm(sandrive);
				// Marks the form as an edit so the page can tell it apart from a new drive.
				form.setAction("edit");
				request.setAttribute("storageForm", form);
			 }
		}
        catch(Exception e){
          msgorerrors.add("errorMessages", new ActionMessage("storage.details"));
          logger.error("failed to view - message... " + e.getMessage(), e);
        }
	
       // Runs on both paths, so the page gets either an empty message set or the error.
       saveMessages(request, msgorerrors);
	
		 return actionMapping.findForward(REDIRECT_TO_STORAGE_DETAILS_PAGE);
		
	}
	
	public ActionForward toSaveCreatedStorage(ActionMapping actionMapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
		
        ActionMessages msgorerrors = new ActionMessages();
        
        try{
        	
    	  StorageForm storageform = (StorageForm) form;
    	  
    	  // A bad id in the form throws here, before any service call, and ends as
    	  // storage.save.error.
    	  SANDrive bean = convertFormToBean(storageform);
    	  
    	  ServiceRegistry registry = ServiceRegistry.getDefault();
    	  SANManagement sanmanager = registry.lookup(SANManagement.class);
    	  
    	  sanmanager.persistSANDrive(bean);
        	
    	  // Added only after persistSANDrive returns without throwing.
    	  msgorerrors.add("infoMessages", new ActionMessage("storage.save"));
    	  
          }
            catch (Exception e) 
            {
        	msgorerrors.add("errorMessages", new ActionMessage("storage.save.error"));
			logger.error("failed to save - message... " + e.getMessage(), e);
            } 
        saveMessages(request, msgorerrors);
        
		 return actionMapping.findForward(REDIRECT_TO_SAVE_CREATED_STORAGE_PAGE);
		
	}
	
public ActionForward toSaveModifiedStorage(ActionMapping actionMapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
		
        ActionMessages msgorerrors = new ActionMessages();
        
        try{
        	
    	  StorageForm storageform = (StorageForm) form;
    	  
    	  // Same steps as the create handler; only the forward name differs, so the id carried in
    	  // the form decides which drive is written.
    	  SANDrive bean = convertFormToBean(storageform);
    	  
    	  ServiceRegistry registry = ServiceRegistry.getDefault();
		  SANManagement sanmanager = registry.lookup(SANManagement.class);
    	  
    	  sanmanager.persistSANDrive(bean);

    	  msgorerrors.add("infoMessages", new ActionMessage("storage.save"));
    	  
          }
            catch (Exception e) 
            {
        	msgorerrors.add("errorMessages", new ActionMessage("storage.save.error"));
			logger.error("failed to save - message... " + e.getMessage(), e);
            } 
        saveMessages(request, msgorerrors);
        
		 return actionMapping.findForward(REDIRECT_TO_SAVE_MODIFIED_STORAGE_PAGE);
		
	}

	
public ActionForward toDeleteStorage(ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
	
     ActionMessages msgorerrors = new ActionMessages();
     try{
	
        // Null when no ids parameter was sent; the array is passed on as given.
        String[] ids = request.getParameterValues("ids");
     
        ServiceRegistry registry = ServiceRegistry.getDefault();
        SANManagement sanmanager = registry.lookup(SANManagement.class);
        sanmanager.deleteSANDrive(ids);
        
        msgorerrors.add("infoMessages", new ActionMessage("storage.delete"));
        
     }
        catch(Exception e){
     	msgorerrors.add("errorMessages", new ActionMessage("storage.delete.error"));
        logger.error("failed to delete - message... " + e.getMessage(), e);
     }

     saveMessages(request, msgorerrors);
     
	 return actionMapping.findForward(REDIRECT_TO_DELETE_STORAGE_PAGE);
	
}

public ActionForward toReportStorage(ActionMapping actionMapping, ActionForm actionForm,HttpServletRequest request, HttpServletResponse response) throws Exception
{
        try {
    		// The pager that the list page already used, so the report follows its sort column; a
    		// new pager is built when none is found.
    		ListPager pager = ListStorageAction.getStorageListPager(request);
    		if (pager == null) {
    			log.error("no pager in session");
    			pager = new StorageListPager();
    		}

    		// Whole-list mode makes page 1 hold every row. The flag is turned back off so the same
    		// pager pages normally on the list screen afterwards.
    		pager.setShowWholeList(true);
    		ListPage page = pager.getPage(1);
    		List<?> o = page.getPageData();
    		pager.setShowWholeList(false);
    		
    		String[][] filteredBy = null;
    	
    		String[] columnDisplayNames = new String[]{"Name","Path","Description","Warning Threshold","Error Threshold"};
    	    String[] columnNames = new String[]{"name","path","description","warningThreshold","errorThreshold"};
    	    
    	    String headerName = "List Storage";

    	    // report shows the display name of the sort column
    	    String sort = pager.getSortColumn();
    	    // Turns the field name into its heading, e.g. "warningThreshold" becomes "Warning
    	    // Threshold"; a value matching no field stays unchanged.
    	    for (int i = 0; i < columnNames.length; i++)
    	    	if (sort.equals(columnNames[i]))
    	    		sort = columnDisplayNames[i];
    	  
    	    String outputType = request.getParameter("outputType");
    	    // Without an outputType parameter the report is produced as Excel.
    	    if (outputType == null)
    	    	outputType = "Excel";
    	
    	    ReportUtil.generateReport(response, outputType, headerName, filteredBy, sort, columnDisplayNames, columnNames, o);
    	} catch (Exception e) {
    		log.error(e.getMessage(), e);
    		// Rethrown after logging, so the container handles the failure instead of a forward.
    		throw e;
    	}
    	
    	// Null tells Struts that no forward follows, since the report has been written straight to
    	// the response.
    	return null;
}
    // Transfer contents from the Form object to the Bean object.
	private SANDrive convertFormToBean(StorageForm form) 
	{
		SANDrive bean = new SANDrive();
		
		// An empty id leaves the bean's id unset; any other value must parse as a long.
		if(!form.getId().equals("")){
			bean.setId(Long.parseLong(form.getId()));
		}
		bean.setName(form.getName());
		bean.setPath(form.getPath());
		bean.setDescription(form.getDescription());
		
		 int warningthreshold = 0;
		 int errorthreshold = 0;
		 
		 // Each parse has its own try. "10" and "x" give 10 and 0; "x" and "90" give 0 and 90.
		 try {
			 warningthreshold = Integer.parseInt(form.getWarningThreshold());
		 } catch (Exception e) {
			  logger.error(e.getMessage());	}
		 try {
			 errorthreshold = Integer.parseInt(form.getErrorThreshold());
		 } catch (Exception e) {
			  logger.error(e.getMessage());	}
		 
		bean.setWarningThreshold(warningthreshold);
		bean.setErrorThreshold(errorthreshold);
		
		// Every conversion stamps the current time, so each save records when it happened.
		bean.setSampleDate(new Date());
		
		return bean;
	}

   // Transfer contents from the Bean object to the Form object.
	
	private StorageForm convertBeanToForm(SANDrive bean) 
	{
		StorageForm form = new StorageForm();
		
		// The long id becomes its decimal string, which convertFormToBean parses back on save.
		form.setId(String.valueOf(bean.getId()));
		form.setName(bean.getName());
		form.setPath(bean.getPath());
		form.setDescription(bean.getDescription());
		// Thresholds become plain strings, e.g. 80 becomes "80", for the form's text fields.
		form.setWarningThreshold(bean.getWarningThreshold()+"");
		form.setErrorThreshold(bean.getErrorThreshold()+"");
		
		return form;

	}

}
