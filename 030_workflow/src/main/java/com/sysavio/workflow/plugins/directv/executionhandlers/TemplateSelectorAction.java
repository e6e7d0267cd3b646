/*
 * Turns the input path into its UNC form, picking the adult host or the normal host from the
 * isAdultContent variable.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.plugins.directv.Path;
import com.sysavio.workflow.plugins.directv.PathMangler;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class TemplateSelectorAction implements ActionHandler
{
    private static final long serialVersionUID = 4033777833016816811L;

    /* (non-Javadoc)
     * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext)
     */
    @Override
    public void execute(ExecutionContext context) throws Exception
    {
        String host;
        String path = (String) context.getVariable(Path.INPUT.toString());
        // Only the string "true", in any letter case, selects "adult.host"; null or any other
        // value falls back to "host".
        String isAdultContentStr = (String) context.getVariable("isAdultContent");
        // adult content is read from the adult host
        if( isAdultContentStr != null && isAdultContentStr.equalsIgnoreCase("true") )
        {
            host = DirecTVConstants.getString("adult.host");
        }
        else
        {
            host = DirecTVConstants.getString("host");
        }
        
        // Uses the two-argument concatUNC on the whole input path, so no file name is appended
        // here.
        context.setVariable(Path.INPUT_UNC.toString(), PathMangler.concatUNC(host, path));
    }
}
