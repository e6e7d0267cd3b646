package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.executionhandler.handlers.ExecutionHandlerException;
import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Collects content files of earlier finished processes carrying the given house or broadcast
 * material id, and hands them to the filesystem plugin as a comma-separated PathList.
 */
public class PurgeExecutionHandler implements ActionHandler
{
    private static final long serialVersionUID = 5504973734715150711L;

    private static final Logger logger = Logger.getLogger(PurgeExecutionHandler.class);

    /* process var names for branching decision and process var list to be sent to the filesystem plugin -
     *   these variables need to be mapped in the filesystem plugin task input */
    private static final String VAR_PATHLIST = "PathList";
    private static final String VAR_ARE_PATHS_FOUND = "arePathsFound";
    private static final String PATHS_FOUND = "true";
    private static final String PATHS_NOT_FOUND = "false";
    /* process var names containing a list of process variable names each
     * of which contain a path/file to be purged (content file) */
    private static final String HOUSE_MATERIAL_ID_VARIABLES = "houseMaterialId.variables";
    private static final String BROADCAST_MATERIAL_ID_VARIABLES = "broadcastMaterialId.variables";

    private static final String METADATA_FILE_EXTENSION = "metadataFileExtension";

    private static final String TITLE_BRIEF_PROC_VAR_NAME = "titleBrief";

    @Override
    public void execute(ExecutionContext context)
    {
        String houseMaterialId = (String) context.getVariable("houseMaterialId");
        String broadcastMaterialId = (String) context.getVariable("broadcastMaterialId");

        boolean house = houseMaterialId != null && houseMaterialId.length() > 0;
        boolean broadcast = broadcastMaterialId != null && broadcastMaterialId.length() > 0;

        // At least one non-empty id is required; null and an empty string are treated alike.
        if (!house && !broadcast)
        {
            throw new ExecutionHandlerException("Either house or broadcast material id must be specified");
        }

        logger.info("House material id: " + houseMaterialId);
        logger.info("Broadcast material id: " + broadcastMaterialId);

        // A set, so a file found through several variables or processes is listed once; order is
        // not kept.
        Collection<String> paths = new HashSet<String>();
        if (house)
        {
            // Two-level configuration: this key lists variable names, and each name is itself a
            // key listing the path variables to read. Each name is also the process variable
            // searched for the material id.
            String[] names = DirecTVConstants.getString(HOUSE_MATERIAL_ID_VARIABLES).split(",");
            for (String name : names)
            {
                String[] pathvariables = DirecTVConstants.getString(name).split(",");
                paths.addAll( getPaths(houseMaterialId, name, pathvariables, false, context) );
            }
        }

        if (broadcast)
        {
            String[] names = DirecTVConstants.getString(BROADCAST_MATERIAL_ID_VARIABLES).split(",");
            for (String name : names)
            {
                String[] pathvariables = DirecTVConstants.getString(name).split(",");
                // The broadcast flag makes getPaths also add the metadata file beside each path.
                paths.addAll( getPaths(broadcastMaterialId, name, pathvariables, true, context) );
            }
        }

        logger.debug("Paths: "+paths);

        if ( paths.size() > 0 )
        {
            // e.g. {p1, p2} becomes "p1,p2", with no trailing comma.
            String pathList = convertPathsCollectionToPathList( paths );

            //set the process variable to list of files to be passed to the filesystem plugin for purging
            context.setVariable( VAR_PATHLIST, pathList );
            // set the process variable which will be used for exclusive branching decision based on paths found or not
            context.setVariable( VAR_ARE_PATHS_FOUND, PATHS_FOUND );
        }
        else
        {
            logger.warn("Failed to find any files to purge");
            //there are no paths that need to be purged for the given material id
            context.setVariable( VAR_PATHLIST, null );
            context.setVariable( VAR_ARE_PATHS_FOUND, PATHS_NOT_FOUND );
        }
    }

    /**
     * build a comma delimited list out paths collection passed in
     * @param paths a collection of the file/path names
     * @return a comma delimited list of file/path names suitable for the filesystem plugin PathList task input field
     */
    private String convertPathsCollectionToPathList( Collection<String> paths )
    {
        StringBuffer pathListSB = new StringBuffer();

        // A null collection gives an empty string.
        if ( paths != null )
        {
            int i=0;
            int pathsSize = paths.size();

            for (String path : paths)
            {
                pathListSB.append(path);
                if (++i != pathsSize) //add the comma if not the last
                    pathListSB.append(",");
            }
        }
        return pathListSB.toString();
    }

    private Collection<String> getPaths(String materialId, String name, String[] pathvariables, boolean broadcast, ExecutionContext context)
    {
        Collection<String> paths = new HashSet<String>();

        String mfExtension = DirecTVConstants.getString( METADATA_FILE_EXTENSION );
        //find process with specified material id variable
        Collection<WorkflowProcess> processes = search(name, materialId);
        logger.info("Found " + processes.size() + " process(es)");

        for (WorkflowProcess process : processes)
        {
        	// copy 'titleBrief' from the found process into this process
        	String titleBrief = (String) process.getContextInstance().getVariable( TITLE_BRIEF_PROC_VAR_NAME );
        	// With several matching processes, the last one iterated sets titleBrief.
        	context.setVariable( TITLE_BRIEF_PROC_VAR_NAME, titleBrief );

            ProcessDefinition template = process.getProcessDefinition();
            logger.info("Found process " + process.getId() + ", template " + template.getName());

            //find all relevant paths in this instance
            for (String variable : pathvariables)
            {
                String path = (String) process.getContextInstance().getVariable(variable);
                if (path != null && path.length() > 0)
                {
                    logger.info("Path: " + path);

                    paths.add(path);

                    if (broadcast)
                    {
                        // replace the extension with the metadata file extension
                        String mfPath = path.substring(0, path.lastIndexOf(".")+1 ) + mfExtension;
                        logger.info("Path: " + mfPath);
                        paths.add(mfPath);
                    }
                }
            }
        }
        return paths;
    }

    /**
     * Finds processes whose variable name equals value, limited to completed, cancelled or errored
     * processes.
     */
    private List<WorkflowProcess> search(String name, String value)
    {
        SearchCriteria criteria = new SearchCriteria();

        //search for all finished processes
        ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
        parameter.addValue(ProcessStatus.COMPLETED);
        parameter.addValue(ProcessStatus.CANCELLED);
        parameter.addValue(ProcessStatus.ERROR);
        criteria.addParameter(parameter);

        criteria.addParameter(new ValueParameter(name, SearchType.STRING, true, value));

        IProcessSearchService service = ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
        return service.search(criteria);
    }
}
