/*
 * Prepares a row-ad job by naming a PNG after the house material id and publishing four locations
 * for it. These are plain and UNC paths under the folders configured as "rowad.house" and
 * "rowad.broadcast". The UNC paths prefix the configured "host" through PathMangler.concatUNC,
 * which is read again on each call. The type and duration variables are set to the strings "RowAd"
 * and "0".
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.plugins.directv.PathMangler;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class RowAdAction implements ActionHandler
{
    private static final String FORMAT_EXTENSION = ".png";

    private static final String BROADCAST_FORMAT_PATH_UNC = "broadcastFormatPathUNC";
    private static final String HOUSE_FORMAT_PATH_UNC = "houseFormatPathUNC";
    private static final String BROADCAST_FORMAT_PATH = "broadcastFormatPath";
    private static final String HOUSE_FORMAT_PATH = "houseFormatPath";
    private static final String BROADCAST = "rowad.broadcast";
    private static final String HOUSE = "rowad.house";
    private static final String HOUSE_MATERIAL_ID = "houseMaterialId";
    private static final long serialVersionUID = -8905425688092045158L;

    /* (non-Javadoc)
     * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext)
     */
    @Override
    public void execute(ExecutionContext context) throws Exception
    {
        String houseMaterialId = (String) context.getVariable(HOUSE_MATERIAL_ID);

        // For example, id "5678" gives "5678.png"; a missing id is not checked and yields
        // "null.png".
        String filename = houseMaterialId + FORMAT_EXTENSION;

        String house = DirecTVConstants.getString(HOUSE);
        String broadcast = DirecTVConstants.getString(BROADCAST);

        context.setVariable(HOUSE_FORMAT_PATH, getPath(house, filename));
        context.setVariable(BROADCAST_FORMAT_PATH, getPath(broadcast, filename));
        // The UNC variants use the same folders and file name as the plain paths, so house and
        // broadcast each get a matching pair.
        context.setVariable(HOUSE_FORMAT_PATH_UNC, getUNCPath(house, filename));
        context.setVariable(BROADCAST_FORMAT_PATH_UNC, getUNCPath(broadcast, filename));

        context.setVariable("type", "RowAd");
        context.setVariable("duration", "0");
    }

    private String getUNCPath(String path, String filename)
    {
        String host = DirecTVConstants.getString("host");

        return PathMangler.concatUNC(host, path ,filename);
    }

    private String getPath(String path, String filename)
    {
        return PathMangler.concat(path, filename);
    }

}
