package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.executionhandler.handlers.ExecutionHandlerException;
import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.util.FileUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.w3c.dom.Document;

/**
 * DiffMetaFileParserEH Execution Handler
 * <p>
 * Compares the major change attributes given in the action configuration
 * with the change type and attribute of each MetaData Diff line, and
 * determines if any of the Diffs are major changes.  Then, the appropriate
 * action value is set in the 'action' process variable.
 * </p>
 */
public class DiffMetaFileParserEH implements ActionHandler
{

    /** The serial version UID */
    private static final long serialVersionUID = 9168367546134340150L;
    /** The 'action' variable name */
    private static final String ACTION_VARIABLE_NAME =
            "action";
    /** The 'diffFilePath' variable name */
    private static final String DIFF_FILE_PATH_VAR_NAME =
            "diffFilePath";
    /** The 'metadataFilePath' variable name */
    private static final String META_FILE_PATH_VAR_NAME =
            "metadataFilePath";
    /** Major Change Action Value configuration key */
    private static final String MAJOR_CHANGE_ACTION_VALUE_KEY =
            "DiffMetaFileParserEH.MajorChangeActionValue";
    /** Minor Change Action Value configuration key */
    private static final String MINOR_CHANGE_ACTION_VALUE_KEY =
            "DiffMetaFileParserEH.MinorChangeActionValue";
    /** The value for an ALTERED Change Type */
    private static final String ALTERED_CHANGE_TYPE_VALUE =
            "<ALTERED>";
    /** The first part of the XPath expression for acquiring the Asset Class */
    private static final String ASSET_CLASS_XPATH_PREFIX =
            "//Metadata/AMS[@Asset_ID=$";
    /** The last part of the XPath expression for acquiring the Asset Class */
    private static final String ASSET_CLASS_XPATH_SUFFIX = "]/@Asset_Class";
    /** The XPath variable name bound to the Asset ID */
    private static final String ASSET_ID_XPATH_VAR_NAME = "assetId";
    /** The first part of the configuration key for the major change
     * attributes list */
    private static final String ASSET_CLASS_VAR_PREFIX =
            "DiffMetaFileParserEH.";
    /** The last part of the configuration key for the major change
     * attributes list */
    private static final String ASSET_CLASS_VAR_SUFFIX =
            ".MajorChangeAttributes";
    /** Logger */
    private static final Logger logger =
            Logger.getLogger(DiffMetaFileParserEH.class);

    /* (non-Javadoc)
     * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.
     *      ExecutionContext)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void execute(ExecutionContext ec) throws Exception
    {
        // Stays false unless the diff path is blank or a parsed diff line counts as a major
        // change.
        boolean isMajorChange = false;
        // get our constant values first
        String majorChangeActionValue =
                getConstantValue(MAJOR_CHANGE_ACTION_VALUE_KEY);
        // Both action values are read first, so a missing key fails the handler even when the diff
        // path is blank and no file is read.
        String minorChangeActionValue =
                getConstantValue(MINOR_CHANGE_ACTION_VALUE_KEY);
        // grab the context instance
        ContextInstance ci = ec.getContextInstance();
        // A blank or whitespace-only path skips the file entirely and selects the major change
        // action.
        String diffFilePath = (String) ec.getVariable(DIFF_FILE_PATH_VAR_NAME);
        // if the diffFilePath variable is empty, this is considered a major
        // change
        if ( (diffFilePath == null) || (diffFilePath.trim().length() == 0) )
        {
            isMajorChange = true;
        }
        else
        {
            // try to read the contents of the diff file
            try
            {
                // try to read in the contents
                String contents = FileUtility.readFileContents(diffFilePath);
                // parse for a major change
                isMajorChange = isMajorChangeInContents(contents, ec);
            }
            catch (ExecutionHandlerException ehe)
            {
                // Passed on unchanged so the line-specific parse message is not wrapped in a
                // generic read failure.
                throw ehe;
            }
            catch (FileNotFoundException fnfe)
            {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and Java rejects the reverse order.
                String msg = "Failed to find the Diff File: "
                    + diffFilePath;
                throw new ExecutionHandlerException(msg, fnfe);
            }
            catch (IOException ioe)
            {
                String msg = "Failed to read the contents of the Diff File: "
                    + diffFilePath;
                throw new ExecutionHandlerException(msg, ioe);
            }
        }
        // now figure out what to set the 'action' value to
        String actionValue = isMajorChange ? majorChangeActionValue
                : minorChangeActionValue;
        // set the value in the context instance
        ci.setVariable(ACTION_VARIABLE_NAME, actionValue);
    }

    /**
     * Checks for a major change in the contents of the diffFile parameter
     *
     * @param contents the contents to search for a major change in
     * @param ec the ExecutionContext
     * @return <code>true</code> if a major change to the Asset is detected,
     * <code>false</code> if not
     * @throws ExecutionHandlerException if any errors occur during parsing
     * the input contents and checking for major changes
     */
    private boolean isMajorChangeInContents(String contents,
            ExecutionContext ec)
    throws ExecutionHandlerException
    {
        LineNumberReader reader = null;
        boolean isMajorChange = false;
        // Whitespace-only contents are treated like a blank path: major change.
        if ( (contents == null) || (contents.trim().length() == 0) )
        {
            isMajorChange = true;
        }
        else
        {
            // Read only for use in error messages.
            String diffFilePath = (String) ec.getVariable(DIFF_FILE_PATH_VAR_NAME);
            try
            {
                reader = new LineNumberReader(new StringReader(contents));
                String line = reader.readLine();
                // After a line whose change type is <ALTERED> (any case), the next non-blank line
                // is skipped without parsing or checking; the ALTERED line itself is still
                // checked.
                boolean ignoreLine = false;
                // go through all the lines...
                while (line != null)
                {
                    // Blank lines are passed over and do not clear ignoreLine.
                    if (line.trim().length() != 0)
                    {
                        // ignore single lines if changeType=ALTERED
                        if (!ignoreLine)
                        {
                            // parse this line
                            String[] tokens = line.trim().split("\\s+");
                            // Each line needs at least five whitespace-separated tokens; token 1
                            // and any beyond 5 are ignored. For "A1 x Title 'Rating' <ALTERED>":
                            // assetId A1, element Title, attribute 'Rating', change type
                            // <ALTERED>.
                            if (tokens.length < 5)
                            {
                                String msg = "Failed to parse MetaData Diff "
                                    + "File, line " + reader.getLineNumber()
                                    + ": " + line + " in Meta Diff File: "
                                    + diffFilePath + " cannot be parsed.";
                                throw new ExecutionHandlerException(msg);
                            }
                            String assetId = tokens[0];
                            String element = tokens[2];
                            String attribute = tokens[3];
                            String changeType = tokens[4];
                            ignoreLine = changeType.equalsIgnoreCase(
                                    ALTERED_CHANGE_TYPE_VALUE);
                            // The metadata file is parsed again for every line that reaches this
                            // point.
                            String assetClass = getAssetClass(assetId, ec);
                            if (isMajorChangeForAssetClass(element, attribute,
                                    assetClass, ec))
                            {
                                isMajorChange = true;
                                // Stops at the first major change, so lines after it are not
                                // validated and a malformed later line raises no error.
                                break;
                            }
                        }
                        else
                        {
                            ignoreLine = false;
                        }
                    }
                    line = reader.readLine();
                }
            }
            catch (IOException ioe)
            {
                String msg = "Failed to parse the contents of the "
                    + "MetaData Diff File: " + diffFilePath;
                throw new ExecutionHandlerException(msg, ioe);
            }
            finally
            {
                // The reader only wraps the in-memory string; a close failure is logged, not
                // thrown.
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (Exception ex)
                    {
                        logger.warn("Failed to close reader when "
                            + "parsing Metadata Diff File: " + diffFilePath);
                    }
                }
            }
        }
        return isMajorChange;
    }

    /**
     * Get the Configuration Value for the supplied external key
     *
     * @param externalKey the key for which to get the value for
     * @return the configured value for the key
     * @throws ExecutionHandlerException if no value exists for
     * the given key
     */
    private String getConstantValue(String externalKey)
    throws ExecutionHandlerException
    {
        try
        {
            // Only a thrown lookup exception is reported as unconfigured; a null result is
            // returned as is.
            return DirecTVConstants.getString(externalKey);
        }
        catch (Exception ex)
        {
            String msg = "The Key: " + externalKey + " does not have "
                    + "a value configured in the properties file.";
            throw new ExecutionHandlerException(msg, ex);
        }
    }

    /**
     * Get's the Asset Class from the metadata file for the given Asset ID
     *
     * @param assetId the Asset ID
     * @param ec the ExecutionContext
     * @return the Asset Class
     * @throws ExecutionHandlerException if any errors occur when attempting
     * to get the Asset Class
     */
    private String getAssetClass(final String assetId, ExecutionContext ec)
    throws ExecutionHandlerException
    {
        ContextInstance ci = ec.getContextInstance();

        // A null path makes new File throw NullPointerException, which the catch below wraps like
        // any load failure.
        String metaFilePath = (String) ci.getVariable(META_FILE_PATH_VAR_NAME);
        String assetClass = null;
        try
        {
            // Any setFeature call the parser does not support throws and is reported below as a
            // load failure.
            DocumentBuilderFactory docBuilderFactory =
                DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            docBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            // try to load the meta file
            Document metaFileDoc = docBuilder.parse(new File(metaFilePath));
            XPath xpath = XPathFactory.newInstance().newXPath();
            // bind the Asset ID as an XPath variable instead of splicing it
            // into the expression
            xpath.setXPathVariableResolver(new XPathVariableResolver()
            {
                // Only $assetId is defined; any other variable name resolves to null.
                public Object resolveVariable(QName variableName)
                {
                    return ASSET_ID_XPATH_VAR_NAME.equals(
                            variableName.getLocalPart()) ? assetId : null;
                }
            });
            // build the xpath expression to get the asset class
            String query = ASSET_CLASS_XPATH_PREFIX + ASSET_ID_XPATH_VAR_NAME
                    + ASSET_CLASS_XPATH_SUFFIX;
            // Query: //Metadata/AMS[@Asset_ID=$assetId]/@Asset_Class. As a STRING result, no match
            // gives "", not null, and several matches give the first in document order.
            assetClass = (String) xpath.evaluate(query, metaFileDoc,
                    XPathConstants.STRING);
        }
        catch (Exception ex)
        {
            String msg = "Failed to load the XML Metadata file: "
                    + metaFilePath + " and determine the Asset class "
                    + "for Asset ID: " + assetId;
            throw new ExecutionHandlerException(msg, ex);
        }
        return assetClass;
    }

    /**
     * Checks if the given Diff Line is deemed as a major change
     *
     * @param element the element value from the Diff Line
     * @param attribute the attribute value from the Diff Line
     * @param assetClass the Asset Class
     * @param ec the ExecutionContext object
     * @return <code>true</code> if the Diff Line is considered a major change,
     * <code>false</code> if not
     * @throws ExecutionHandlerException if any errors occur during the
     * check for a major change for the Diff Line
     */
    private boolean isMajorChangeForAssetClass(String element, String attribute,
            String assetClass, ExecutionContext ec)
    throws ExecutionHandlerException
    {
        boolean isMajorChange = false;
        // an empty or null assetClass is automatically deemed as a major change
        if ( (assetClass == null) || (assetClass.length() == 0) )
        {
            // This also covers an Asset ID missing from the metadata file, since that lookup
            // yields "".
            isMajorChange = true;
        }
        else
        {
            ContextInstance ci = ec.getContextInstance();
            String diffFilePath = (String) ci.getVariable(DIFF_FILE_PATH_VAR_NAME);
            // there are major change attributes for this class, get them
            String key = ASSET_CLASS_VAR_PREFIX + assetClass
                + ASSET_CLASS_VAR_SUFFIX;
            // Stays empty when no attributes are configured for the class, so no quoted name can
            // match except an empty one.
            String value = "";
            try
            {
                value = DirecTVConstants.getString(key);
            }
            catch (Exception ex)
            {
                logger.debug("No configuration of major change attributes "
                    + "for asset class: " + assetClass);
            }
            // The name is the text between the first and last single quote; inner quotes are kept.
            int startQuoteIndex = attribute.indexOf("'");
            int endQuoteIndex = attribute.lastIndexOf("'");
            // Equal indices mean exactly one quote, which is rejected like having none.
            if ( (startQuoteIndex >= 0) && (startQuoteIndex != endQuoteIndex) )
            {
                String attributeValue
                    = attribute.substring(startQuoteIndex + 1, endQuoteIndex);
                // This is a substring test on the raw configured value, not a list lookup: with
                // "Title,Rating", 'Rating' and 'Rat' both match. An empty name ('') always matches
                // because indexOf("") is 0.
                isMajorChange = value.indexOf(attributeValue) >= 0;
            }
            else
            {
                String msg = "Failed to parse Attribute: " + attribute
                    + " in Meta Diff file: " + diffFilePath
                    + ", expecting the attribute to be enclosed in single "
                    + "quotes.";
                throw new ExecutionHandlerException(msg);
            }
        }
        return isMajorChange;
    }
}
