/*
 * Fills in the variables for a poster job: it sets the type to "Poster", reuses the house material
 * id as the broadcast id, and builds four bitmap locations from it. These are a plain path and a
 * UNC path under each of the house and broadcast folders read from configuration. The UNC forms
 * add the configured "host" through PathMangler.concatUNC, and duration is set to the string "0".
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.plugins.directv.Path;
import com.sysavio.workflow.plugins.directv.PathMangler;
import com.sysavio.workflow.plugins.directv.Variables;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class PosterVariablesAction implements ActionHandler
{
    private static final long serialVersionUID = -2248947118261517943L;

    /* (non-Javadoc)
     * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext)
     */
    @Override
    public void execute(ExecutionContext context) throws Exception
    {
        context.setVariable(Variables.TYPE.toString(), "Poster");

        String house = DirecTVConstants.getString("poster.house");
        String broadcast = DirecTVConstants.getString("poster.broadcast");

        // A missing HM variable is not rejected; string concatenation then turns it into the file
        // name "null.bmp".
        String hid = (String) context.getVariable(Variables.HM.toString());

        // BM gets the same value as HM, so an id such as "1234" names all four files "1234.bmp".
        context.setVariable(Variables.BM.toString(), context.getVariable(Variables.HM.toString()));
        context.setVariable(Path.HF.toString(), getPath(house, hid + ".bmp"));
        context.setVariable(Path.BF.toString(), getPath(broadcast, hid + ".bmp"));
        context.setVariable(Path.HF_UNC.toString(), getUNCPath(house, hid + ".bmp"));
        context.setVariable(Path.BF_UNC.toString(), getUNCPath(broadcast, hid + ".bmp"));
        context.setVariable(Variables.DURATION.toString(), "0");
    }

    private String getPath(String path, String filename)
    {
        return PathMangler.concat(path, filename);
    }

    private String getUNCPath(String path, String filename)
    {
        String host = DirecTVConstants.getString("host");
        String unc = PathMangler.concatUNC(host, path, filename);

        return unc;
    }
}
