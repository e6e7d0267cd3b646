package com.sysavio.workflow.plugins.directv.executionhandlers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Picks an encoding profile by matching configured criteria against process variables, unless one
 * is already set.
 */
public class ProfileSelectorAction implements ActionHandler
{
    private static final Logger logger = Logger.getLogger(ProfileSelectorAction.class);

    private static final String ENCODING_PROFILE = "EncodingProfile";
    private static final long serialVersionUID = 6646783291083554257L;

    /* (non-Javadoc)
     * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext)
     */
    @Override
    public void execute(ExecutionContext executionContext) throws Exception
    {

        //PROFILE ALREADY SELECTED THEN SKIP
        Object obj = executionContext.getVariable(ENCODING_PROFILE);
        // A non-empty EncodingProfile set earlier wins; an empty string still triggers selection.
        if (obj != null && obj.toString().length() > 0)
            return;

        String profileName = findProfile(executionContext);
        logger.debug("Profile Selected:"+profileName);

        executionContext.setVariable(ENCODING_PROFILE, profileName);
    }

    /**
     * Returns the name of the first profile whose criteria all match the process variables,
     * or the default profile name if none match.
     */
    private String findProfile(ExecutionContext executionContext)
    {
        List<EncoderProfileCriteria> profiles = EncoderProfileCriteriaLoader.getInstance().getProfiles();

        // Profiles are tried in loader order and the first full match wins, so list order decides
        // between overlapping profiles.
        for (EncoderProfileCriteria profile : profiles)
        {
            // A profile with no criteria keeps this true and matches any process.
            boolean profileMatch = true;

            HashMap<String,String> criteria = profile.getCriteria();

            //CHECK ALL CRITERIA
            for (Iterator iterator = criteria.keySet().iterator(); iterator.hasNext();)
            {
                Object key = (String) iterator.next();
                String name = key.toString();
                String value = criteria.get(key);

                // A variable that is not set counts as a mismatch.
                Object processVar = executionContext.getVariable(name);

                //USE STRING EQUALS TO OVERCOME BIG TYPE DIFFERENCE (STRING VS BOOL)
                if (processVar == null || !processVar.toString().equals(value))
                {
                    //Comparison failure >>> breaking - profileMatch is false.
                    profileMatch = false;
                    break;
                }

                //comparison success >>> continue loop
            }


            if (profileMatch)
            {
                //all criteria matched, use this profile
                return profile.getName();
            }
        }

        // Reached when nothing matches, including when the profile list is empty.
        return EncoderProfileCriteriaLoader.getInstance().getDefaultProfileName();
    }

}
