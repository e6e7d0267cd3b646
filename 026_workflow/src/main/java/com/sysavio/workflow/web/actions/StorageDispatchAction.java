package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.web.formbeans.StorageForm;
import com.sysavio.workflow.web.util.HttpFileExporter;
import com.sysavio.workflow.web.util.ListPager;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * <p>
 * The Storage specific actions for SAN manager
 * </p>
 */
public class StorageDispatchAction extends BaseDispatchAction {

	/**
	 * <p>
	 * Handle creating a storage drive .
	 * </p>
	 * 
	 * @param actionMapping the action mapping
	 * @param actionForm the action form
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @return the action forward
	 * @throws Exception the exception
	 */
	public ActionForward toCreateStorage(ActionMapping actionMapping,
		ActionForm actionForm, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	
		return actionMapping.findForward(REDIRECT_TO_CREATE_STORAGE_PAGE);
	}
	
	/**
	 * <p>
	 * Handle display the details of a storage drive .
	 * </p>
	 * 
	 * @param actionMapping
	 *          the action mapping
	 * @param actionForm
	 *          the action form
	 * @param request
	 *          the HTTP request
	 * @param response
	 *          the HTTP response
	 * @return the action forward
	 * @throws Exception
	 *           the exception
	 */
	public ActionForward toStorageDetails(ActionMapping actionMapping,
		ActionForm actionForm, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	
		ActionMessages msgorerrors = new ActionMessages();

		try {
			String id = request.getParameter("id");
			
			ServiceRegistry registry = ServiceRegistry.getDefault();
	    SANManagement sanmanager = registry.lookup(SANManagement.class);
	    
	    SANDrive sandrive = sanmanager.findSANDrive(Long.parseLong(id));
	    
	    //convert the storage bean into storage form
	    if(sandrive != null) {
	    	StorageForm form = convertBeanToForm(sandrive);
	    	form.setAction("edit");
	    	request.setAttribute("storageForm", form);
	    }
			
		} catch (Exception e) {
			msgorerrors.add("errorMessages", new ActionMessage(
							"storage.details"));
			logger.error("failed to view - message... " + e.getMessage(), e);
		}

		saveMessages(request, msgorerrors);

		return actionMapping.findForward(REDIRECT_TO_STORAGE_DETAILS_PAGE);
	}

	/**
	 * <p>
	 * Handle saving a new storage drive.
	 * </p>
	 * 
	 * @param actionMapping the action mapping
	 * @param form the action form
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @return the action forward
	 * @throws Exception the exception
	 */
	public ActionForward toSaveCreatedStorage(ActionMapping actionMapping,
		ActionForm form, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	
		ActionMessages msgorerrors = new ActionMessages();
		
		try {
			//convert the storage form into storage bean
			SANDrive bean = convertFormToBean((StorageForm) form);
			
			ServiceRegistry registry = ServiceRegistry.getDefault();
	    SANManagement sanmanager = registry.lookup(SANManagement.class);
	    
	    sanmanager.persistSANDrive(bean);
	    
			msgorerrors.add("infoMessages", new ActionMessage("storage.save"));
			
		} catch (Exception e) {
			msgorerrors.add("errorMessages", new ActionMessage(
					"storage.save.error"));
			logger.error("failed to save - message... " + e.getMessage(), e);
		}
		
		saveMessages(request, msgorerrors);
	  
	  return actionMapping.findForward(REDIRECT_TO_SAVE_CREATED_STORAGE_PAGE);
	}
	
	/**
	 * <p>
	 * Handle saving a modified storage drive.
	 * </p>
	 * 
	 * @param actionMapping the action mapping
	 * @param form the action form
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @return the action forward
	 * @throws Exception the exception
	 */
	public ActionForward toSaveModifiedStorage(ActionMapping actionMapping,
		ActionForm form, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	
		ActionMessages msgorerrors = new ActionMessages();
		
		try {
			//convert the storage form into storage bean
			SANDrive bean = convertFormToBean((StorageForm) form);
			
			ServiceRegistry registry = ServiceRegistry.getDefault();
	    SANManagement sanmanager = registry.lookup(SANManagement.class);
	    
	    sanmanager.persistSANDrive(bean);
	    
			msgorerrors.add("infoMessages", new ActionMessage("storage.save"));
			
		} catch (Exception e) {
			msgorerrors.add("errorMessages", new ActionMessage(
					"storage.save.error"));
			logger.error("failed to save - message... " + e.getMessage(), e);
		}
		
		saveMessages(request, msgorerrors);
	  
	  return actionMapping.findForward(REDIRECT_TO_SAVE_MODIFIED_STORAGE_PAGE);
	}

	/**
	 * <p>
	 * Handle deleting a list of storage drives.
	 * </p>
	 * 
	 * @param actionMapping the action mapping
	 * @param actionForm the action form
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @return the action forward
	 * @throws Exception the exception
	 */
	public ActionForward toDeleteStorage(ActionMapping actionMapping,
		ActionForm actionForm, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
	
		ActionMessages msgorerrors = new ActionMessages();

		try {
			String[] ids = request.getParameterValues("ids");
			
			ServiceRegistry registry = ServiceRegistry.getDefault();
	    SANManagement sanmanager = registry.lookup(SANManagement.class);
	    
	    sanmanager.deleteSANDrive(ids);
			
			msgorerrors.add("infoMessages", new ActionMessage(
							"storage.delete"));
			
		} catch (Exception e) {
			msgorerrors.add("errorMessages", new ActionMessage(
							"storage.delete.error"));
			logger.error("failed to delete - message... " + e.getMessage(), e);
		}
		saveMessages(request, msgorerrors);
		  
		return actionMapping.findForward(REDIRECT_TO_DELETE_STORAGE_PAGE);
	}

	/**
	 * <p>
	 * Handle export the storage list table to a Excel report.
	 * </p>
	 * 
	 * @param actionMapping the action mapping
	 * @param actionForm the action form
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @throws Exception the exception
	 */
	public ActionForward toReportStorage(ActionMapping actionMapping,
		ActionForm actionForm, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
		
		try {
			ListPager pager = ListStorageAction.getStorageListPager(request);

			if (pager == null) {
				log.error("no pager in session");
				pager = new StorageListPager();
			}

			pager.setShowWholeList(true);
			List<?> drives = pager.getPage(1).getPageData();
			pager.setShowWholeList(false);

			Map<String, String> mapColumnName = new LinkedHashMap<String, String>();
			mapColumnName.put("storage.view.Name", "name");
			mapColumnName.put("storage.view.Path", "path");
			mapColumnName.put("storage.view.Description", "description");
			mapColumnName.put("storage.view.WarningThreshold", "warningThreshold");
			mapColumnName.put("storage.view.ErrorThreshold", "errorThreshold");

			new HttpFileExporter().exportDataToExcel(request, response, actionForm,
							drives, pager, mapColumnName, "WorkFlowMessageResources");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}

		return null;
	}

	
	
	private SANDrive convertFormToBean(StorageForm form) {

		SANDrive bean = new SANDrive();
		
		if (!form.getId().equals("")) {
			bean.setId(Long.parseLong(form.getId()));
		}
		bean.setName(form.getName());
		bean.setPath(form.getPath());
		bean.setDescription(form.getDescription());
		
		int warningthreshold = 0;
		int errorthreshold = 0;
		try {
			warningthreshold = Integer.parseInt(form.getWarningThreshold());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		try {
			errorthreshold = Integer.parseInt(form.getErrorThreshold());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		bean.setWarningThreshold(warningthreshold);
		bean.setErrorThreshold(errorthreshold);
		
		bean.setSampleDate(new Date());

		return bean;
	}
	
	private StorageForm convertBeanToForm(SANDrive bean) {

		StorageForm form = new StorageForm();
		
		form.setId(String.valueOf(bean.getId()));
		form.setName(bean.getName());
		form.setPath(bean.getPath());
		form.setDescription(bean.getDescription());
		form.setWarningThreshold(bean.getWarningThreshold()+"");
		form.setErrorThreshold(bean.getErrorThreshold()+"");

		return form;
	}

	ActionMessages msgorerrors = null;

	private static final Logger logger = Logger
			.getLogger(StorageDispatchAction.class);

	private static final String REDIRECT_TO_CREATE_STORAGE_PAGE = "createDrive";
	private static final String REDIRECT_TO_STORAGE_DETAILS_PAGE = "driveDetails";
	private static final String REDIRECT_TO_SAVE_CREATED_STORAGE_PAGE = "saveCreatedDrive";
	private static final String REDIRECT_TO_SAVE_MODIFIED_STORAGE_PAGE = "saveModifiedDrive";
	private static final String REDIRECT_TO_DELETE_STORAGE_PAGE = "deleteDrive";

}
