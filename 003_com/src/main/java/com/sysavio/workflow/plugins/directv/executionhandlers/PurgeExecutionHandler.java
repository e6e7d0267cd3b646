package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.executionhandler.handlers.AbstractActionEH;
import com.sysavio.workflow.executionhandler.handlers.ExecutionHandlerException;
import com.sysavio.workflow.log.events.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.DeviceTypeUtil;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * Execution handler purges material from destinations
 */
public class PurgeExecutionHandler extends AbstractActionEH
{
    private static final long serialVersionUID = 5504973734715150711L;

    /**
     * Log class
     */
    private static final Logger logger = Logger.getLogger(PurgeExecutionHandler.class);
    /**
     * The key prefix for each path value in the purge message
     */
    private static final String PATH_PREFIX = "Path";
    /**
     * The list of variable names as specified in the configuration (properties file) that represent houses material id
     */
    private static final String HOUSE_MATERIAL_ID_VARIABLES = "houseMaterialId.variables";
    /**
     * The list of variable names as specified in the configuration (properties file) that represent broadcast material id
     */
    private static final String BROADCAST_MATERIAL_ID_VARIABLES = "broadcastMaterialId.variables";
    /**
     * The configuration key that holds the metadata file extension
     */
    private static final String METADATA_FILE_EXTENSION = "metadataFileExtension";
    /**
     * The title brief process variable name
     */
    private static final String TITLE_BRIEF_PROC_VAR_NAME = "titleBrief";
    
    /**
     * Designated by workflow configuration POJO to comprise the uid of the destination to which to send the purge message
     */
    private String uid;
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void process(ExecutionContext context)
    {
        String houseMaterialId = (String)context.getVariable("houseMaterialId");
        String broadcastMaterialId = (String)context.getVariable("broadcastMaterialId");
        boolean house = (houseMaterialId != null) && (houseMaterialId.length() > 0);
        boolean broadcast = (broadcastMaterialId != null) && (broadcastMaterialId.length() > 0);
        
        // At least one of the two ids must be non-empty; each non-empty one is searched
        // independently.
        if (!house && !broadcast)
        {
            throw new ExecutionHandlerException("Either house or broadcast material id must be specified");
        }
        
        logger.info("House material id: " + houseMaterialId);
        logger.info("Broadcast material id: " + broadcastMaterialId);
        
        // A set, so a path found through several variables or processes is sent once; its
        // iteration order is not fixed.
        Collection<String> paths = new HashSet<String>();
        
        if (house)
        {
            // Names are split on commas without trimming, so spaces around commas become part of
            // the name. Each name is both the search variable and the key for its list of path
            // variables.
            String[] names = DirecTVConstants.getString(HOUSE_MATERIAL_ID_VARIABLES).split(",");
            for (String name : names)
            {
                String[] pathvariables = DirecTVConstants.getString(name).split(",");
                // House material adds only the file paths, never a metadata file path.
                paths.addAll(getPaths(houseMaterialId, name, pathvariables, false, context));
            }
        }
        if (broadcast)
        {
            String[] names = DirecTVConstants.getString(BROADCAST_MATERIAL_ID_VARIABLES).split(",");
            for (String name : names)
            {
                String[] pathvariables = DirecTVConstants.getString(name).split(",");
                paths.addAll(getPaths(broadcastMaterialId, name, pathvariables, true, context));
            }
        }
        
        // With no paths nothing is sent; the handler ends with only a warning.
        if (paths.size() > 0)
        {
            WorkflowMessage message = createMessage(paths);
            IMediator mediator = DefaultMediator.getInstance();
            Token token = context.getToken();
            // The destination is the resource tied to this token; the request and the response are
            // both logged around the blocking send.
            Resource resource = ResourceManager.getInstance().getResourceByToken(token.getId());
            mediator.sendAsync(new WorkflowMessageLogEvent(token, token.getNode(), false, resource, message));
            WorkflowMessage response = sendMessage(message, resource);
            mediator.sendAsync(new WorkflowMessageLogEvent(token, token.getNode(), true, resource, response));
        }
        else
        {
            logger.warn("Failed to find any files to purge");
        }
    }
    
    /**
     * Get the paths represented by the specified variable
     * 
     * @param materialId
     *      the material id to be matched since the material id is the common link
     * @param name
     *      the variable name for which to find workflow processes with
     * @param pathvariables
     *      the variable names representing paths to be deleted
     * @param broadcast
     *      flag indicating broadcast material
     * @param context
     *      the execution context
     * @return
     *      collection of paths
     */
    private Collection<String> getPaths(String materialId, String name, String[] pathvariables, boolean broadcast, ExecutionContext context)
    {
        Collection<String> paths = new HashSet<String>();
        String mfExtension = DirecTVConstants.getString(METADATA_FILE_EXTENSION);
        Collection<WorkflowProcess> processes = search(name, materialId);
        
        logger.info("Found " + processes.size() + " process(es)");
        
        for (WorkflowProcess process : processes)
        {
            // Set once per found process, so the last process in search order determines the final
            // titleBrief.
            String titleBrief = (String)process.getContextInstance().getVariable(TITLE_BRIEF_PROC_VAR_NAME);
            context.setVariable(TITLE_BRIEF_PROC_VAR_NAME, titleBrief);
            
            ProcessDefinition template = process.getProcessDefinition();
            logger.info("Found process " + process.getId() + ", template " + template.getName());
            
            for (String variable : pathvariables)
            {
                String path = (String)process.getContextInstance().getVariable(variable);
                // Null or empty path variables are skipped.
                if ((path != null) && (path.length() > 0))
                {
                    logger.info("Path: " + path);
                    paths.add(path);
                    if (broadcast)
                    {
                        // Everything after the last dot is replaced: "/a/b/clip.mpg" with
                        // extension "xml" gives "/a/b/clip.xml". The dot is kept, so the
                        // configured extension should not start with one. A path with no dot
                        // yields just the extension.
                        String mfPath = path.substring(0, path.lastIndexOf(".")+1) + mfExtension;
                        logger.info("Path: " + mfPath);
                        paths.add(mfPath);
                    }
                }
            }
        }
        
        return paths;
    }
    

    /**
     * Send the delete message to destinations represented in the resource parameter
     * 
     * @param message
     *      the message to be subbmitted
     * @param resource
     *      the resource the message is sent to
     * @return
     *      the response message
     */
    private WorkflowMessage sendMessage(WorkflowMessage message, Resource resource)
    {
        WorkflowMessage response = null;
        IDestination destination = (IDestination)DeviceTypeUtil.createDevice(resource);
        List<IDestination> destinations = new ArrayList<IDestination>();
        destinations.add(destination);
        
        try
        {
            IRoutingService service = RoutingServiceFactory.newInstance().createRoutingService();
            response = service.send(message, destinations);
        }
        catch (CommunicationException e)
        {
            throw new ExecutionHandlerException("Failed to send delete message", e);
        }
        
        return response;
    }
    

    /**
     * Create workflow message to broadcast its contents down the wire to destination 
     * 
     * @param paths
     *      collection of paths to be deleted
     * @return
     *      newly created workflow message
     */
    private WorkflowMessage createMessage(Collection<String> paths)
    {
        // The message targets the destination whose uid is configured on this handler.
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage(uid);
        int suffix = 0;
        for (String path : paths)
        {
            // Keys run Path0, Path1, and so on, in set iteration order.
            message.putValue(PATH_PREFIX + Integer.toString(suffix++), path);
        }
        
        return message;
    }
    
    @SuppressWarnings("unchecked")
    /**
     * Search workflow process repository for process matching the specified parameters
     * 
     * @param key
     *      the variable name for which to find workflow processes with
     * @param value
     *      the variable value for which to find workflow processes with
     * @return
     *      collection of workflow processes matching the search criteria specified in the parameter
     */
    private List<WorkflowProcess> search(String key, String value)
    {
        IEngineDriver driver = EngineDriver.getInstance();
        SearchCriteria criteria = new SearchCriteria();
        // Completed, cancelled and errored processes are all included; running ones are not.
        ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
        parameter.addValue(ProcessStatus.COMPLETED);
        parameter.addValue(ProcessStatus.CANCELLED);
        parameter.addValue(ProcessStatus.ERROR);
        criteria.addParameter(parameter);
        criteria.addParameter(new ValueParameter(key, SearchType.STRING, true, value));
        
        return driver.getSearchService().search(criteria);
    }
}
