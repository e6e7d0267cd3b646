/*
 * Talks to a transcoding server over TCP using XML requests: it submits transcode jobs, queries a
 * job's status, asks for the server version, lists profiles and checks for active jobs. Each
 * request method first calls bind to open a new socket, then builds a request object and
 * serializes it with the shared xstream instance. It passes the text to send, which writes it with
 * a length header, reads the reply up to its closing Reply tag and always closes the socket.
 * Replies are parsed by one of three XStream instances that accept only listed types. Failures
 * return null, or true from hasActiveJob, and leave a message in reason for getReason; calls on
 * one instance must not overlap, since they share the socket fields.
 */
package com.sysavio.workflow.device.Rhozet;

import com.sysavio.workflow.device.Rhozet.converters.JobStatusListConverter;
import com.sysavio.workflow.device.Rhozet.converters.ProfileListReplyConverter;
import com.sysavio.workflow.device.Rhozet.util.PathConverter;
import com.sysavio.workflow.device.Rhozet.util.ProfileIdStorageManager;
import com.sysavio.workflow.device.Rhozet.xmlElements.DestinationAttr;
import com.sysavio.workflow.device.Rhozet.xmlElements.JobCommand;
import com.sysavio.workflow.device.Rhozet.xmlElements.JobListStatusReply;
import com.sysavio.workflow.device.Rhozet.xmlElements.JobListStatusRequest;
import com.sysavio.workflow.device.Rhozet.xmlElements.JobQueueRequest;
import com.sysavio.workflow.device.Rhozet.xmlElements.ModuleData;
import com.sysavio.workflow.device.Rhozet.xmlElements.Profile;
import com.sysavio.workflow.device.Rhozet.xmlElements.ProfileAttributes;
import com.sysavio.workflow.device.Rhozet.xmlElements.ProfileListReply;
import com.sysavio.workflow.device.Rhozet.xmlElements.ProfileListRequest;
import com.sysavio.workflow.device.Rhozet.xmlElements.ProjectSettings;
import com.sysavio.workflow.device.Rhozet.xmlElements.QueryInfoReply;
import com.sysavio.workflow.device.Rhozet.xmlElements.ReplyResponse;
import com.sysavio.workflow.device.Rhozet.xmlElements.RhozetError;
import com.sysavio.workflow.device.Rhozet.xmlElements.SourceAttr;
import com.sysavio.workflow.device.Rhozet.xmlElements.TranscodeFilter;
import com.sysavio.workflow.device.Rhozet.xmlElements.TranscodeFilterModule;
import com.sysavio.workflow.device.Rhozet.xmlElements.cnpsXMLHeader;
import com.sysavio.workflow.message.WorkflowMessage;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds both the target address and per-job settings (destination, priority, tags, workflow
 * message); the socket exists only from bind until the end of send.
 */
public class RhozetConnection {

    private final static Logger logger = Logger.getLogger(RhozetConnection.class);

    /**
     * Header word written before the length count; its trailing space separates the word from the
     * number.
     */
    private final static String CarbonAPIXML1 = "CarbonAPIXML1 ";
    /**
     * Prepended to every request by send; its leading space is the one character that send's
     * length count leaves out.
     */
    private final static String xmlVersion = " <?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

    /**
     * Opened by bind, used and then closed by send, and set back to null by closeAll, so it is
     * non-null only during one request.
     */
    private Socket requestSocket;
    /**
     * Created by bind with auto-flush on, so the println in send reaches the server before the
     * reply is read.
     */
    private PrintWriter pWriter;
    private BufferedReader inputReader;

    /**
     * Defaults used by the no-argument constructor, which makes "localhost:1120" the key for the
     * stored profile id.
     */
    private String host = "localhost";
    private Integer port = 1120;
    /**
     * Last failure message. bind, send, transcode, jobQueryInfo and setPresetGUID set it, and
     * nothing clears it, so it may still hold text from an earlier call.
     */
    private String reason = null;
    private String destFolder;
    private String destFilename = null;
    /**
     * Fallback preset only: every constructor and setUrl replace it with the id stored for
     * "host:port".
     */
    private String presetGUID = "{6AE76905-CDB8-4036-B86D-1A782DA91BBB}";

    /**
     * Kept as text and turned into an Integer in transcode, where a non-numeric value throws
     * NumberFormatException.
     */
    private String priority = null;
    private String assignedTags = null;

    /**
     * Must be set before transcode, because both filter-populating methods call getValue on it
     * with no null check.
     */
    private WorkflowMessage message = null;

    public void setMessage(WorkflowMessage message) {
        this.message = message;
    }

    /**
     * The first argument replaces "$" in names and the second replaces "_". Mapping "_" to itself
     * keeps names such as TargetOverWrite_DWD with a single underscore, where XStream's default
     * would double it.
     */
    private static final XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("ddd", "_");
    /**
     * Used only to write requests with toXML. The reply streams below are separate, so their
     * aliases never clash with these.
     */
    private static final XStream xstream = new XStream(new DomDriver("UTF-8", replacer));
    /**
     * Uses the default DomDriver and replacer. The attributes it maps (Version, Success, GUID,
     * Error) have no underscore to escape.
     */
    private static final XStream replyResponseStream = new XStream(new DomDriver());
    private static final XStream profileListReplyStream = new XStream(new DomDriver("UTF-8", replacer));
    private static final XStream jobListStatusReplyStream = new XStream(new DomDriver("UTF-8", replacer));

    static {
        // Several request classes share the root alias cnpsXML, and the module classes share
        // Module_0. Writing looks up the alias by class, so each class still gets the right tag.
        xstream.alias("cnpsXML", cnpsXMLHeader.class);
        xstream.useAttributeFor(cnpsXMLHeader.class, "CarbonAPIVer");
        xstream.useAttributeFor(cnpsXMLHeader.class, "TaskType");

        xstream.alias("cnpsXML", JobQueueRequest.class);
        xstream.alias("Module_0", SourceAttr.class);
        xstream.useAttributeFor(SourceAttr.class, "Filename");

        xstream.alias("Module_0", DestinationAttr.class);
        xstream.useAttributeFor(DestinationAttr.class, "PresetGUID");

        xstream.alias("Module_0", TranscodeFilterModule.class);
        xstream.useAttributeFor(TranscodeFilterModule.class, "PresetGUID");
        xstream.useAttributeFor(TranscodeFilterModule.class, "ModuleGUID");

        xstream.alias("cnpsXML", ProfileListRequest.class);
        xstream.useAttributeFor(ProfileAttributes.class, "ProfileType");

        xstream.useAttributeFor(JobCommand.class, "Command");
        xstream.useAttributeFor(JobCommand.class, "GUID");

        xstream.alias("cnpsXML", ProfileListRequest.class);

        xstream.useAttributeFor(ModuleData.class, "CML_P_Path");
        xstream.useAttributeFor(ModuleData.class, "CML_P_BaseFileName");

        // Protocol names such as "TargetOverWrite.DWD" contain a dot, which a Java field name
        // cannot. aliasField maps the underscored field to the dotted name, and useAttributeFor
        // writes it as an attribute.
        xstream.aliasField("TargetOverWrite.DWD", ProjectSettings.class, "TargetOverWrite_DWD");
        xstream.useAttributeFor(ProjectSettings.class, "TargetOverWrite_DWD");

        xstream.aliasField("Priority.DWD", ProjectSettings.class, "Priority_DWD");
        xstream.useAttributeFor(ProjectSettings.class, "AssignedTags");
        xstream.useAttributeFor(ProjectSettings.class, "Priority_DWD");

        // The attribute is mapped here, and the registered converter takes over how the reply body
        // is read into ProfileListReply.
        profileListReplyStream.alias("Reply", ProfileListReply.class);
        profileListReplyStream.useAttributeFor(ProfileListReply.class, "NrOfProfilesDWD");
        profileListReplyStream.registerConverter(new ProfileListReplyConverter());

        // Success, GUID, Version and Error come as attributes of the root Reply element.
        // transcode, requestVersion and jobQueryInfo read these attributes.
        replyResponseStream.alias("Reply", ReplyResponse.class);
        replyResponseStream.useAttributeFor(ReplyResponse.class, "Version");
        replyResponseStream.useAttributeFor(ReplyResponse.class, "Success");
        replyResponseStream.useAttributeFor(ReplyResponse.class, "GUID");
        replyResponseStream.useAttributeFor(ReplyResponse.class, "Error");

        jobListStatusReplyStream.alias("Reply", JobListStatusReply.class);
        jobListStatusReplyStream.registerConverter(new JobStatusListConverter());

        // The limits apply to the three reply streams, which parse text from the network. The
        // request stream only writes and is left as is.
        restrictReplyTypes(replyResponseStream);
        restrictReplyTypes(profileListReplyStream);
        restrictReplyTypes(jobListStatusReplyStream);

        // Hands the configured reply stream to QueryInfoReply so both parse with the same aliases
        // and type limits.
        QueryInfoReply.setXstreamObj(replyResponseStream);
    }

    /**
     * NoTypePermission.NONE first clears all permissions. Then null, primitives, arrays, String,
     * any Collection or Map type and every class in this package and its subpackages are allowed,
     * and XStream rejects any other type named in a reply with a ForbiddenClassException.
     */
    private static void restrictReplyTypes(XStream stream) {
        stream.addPermission(NoTypePermission.NONE);
        stream.addPermission(NullPermission.NULL);
        stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        stream.addPermission(ArrayTypePermission.ARRAYS);
        stream.allowTypes(new Class[]{String.class});
        stream.allowTypeHierarchy(Collection.class);
        stream.allowTypeHierarchy(Map.class);
        stream.allowTypesByWildcard(new String[]{RhozetConnection.class.getPackage().getName() + ".**"});
    }


    /**
     * @return the requestSocket
     */
    public Socket getRequestSocket() {
        return requestSocket;
    }


    /**
     * The profile id is looked up under the key "host:port"; for example, host "encoder" with port
     * 1120 reads the key "encoder:1120".
     */
    public RhozetConnection(String host, int port) {
        this.port = port;
        this.host = host;
        this.presetGUID = ProfileIdStorageManager.getInstance().getProfileId(host + ":" + port);
    }

    public RhozetConnection() {
        this.presetGUID = ProfileIdStorageManager.getInstance().getProfileId(host + ":" + port);
    }

    /**
     * Splits at the first colon: "encoder:1120" gives host "encoder" and port 1120. With no colon,
     * indexOf returns -1, so the whole text is parsed as the port and a non-numeric url throws
     * NumberFormatException before host is touched.
     */
    public void setUrl(String url) {
        this.port = Integer.parseInt(url.substring(url.indexOf(":") + 1));
        this.host = url.substring(0, url.indexOf(":"));
        this.presetGUID = ProfileIdStorageManager.getInstance().getProfileId(host + ":" + port);
    }

    /**
     * On any IOException it closes what was opened, stores the message in reason and returns
     * false. Callers return their failure value at once without sending.
     */
    private boolean bind(String host, Integer port) {
        //1. creating a socket to connect to the server
        logger.debug("try connecting to " + host + " on port" + port);
        try {
            requestSocket = new Socket(host, port);
        } catch (IOException e) {
            logger.error(e.getMessage());
            closeAll();
            reason = e.getMessage();
            return false;
        }
        logger.debug("Connected to localhost in port 1120");
        try {
            pWriter = new PrintWriter(requestSocket.getOutputStream(), true);
            //2. get Input and Output streams
            inputReader = new BufferedReader(new InputStreamReader(requestSocket.getInputStream()));
            return true;
        } catch (IOException e) {
            logger.error(e.getMessage());
            closeAll();
            reason = e.getMessage();
            return false;
        }
    }

    /**
     * Needs a socket opened by bind. The finally block always closes it, so every request needs
     * its own bind. It returns the reply starting at "<?xml", or null when the socket is missing
     * or nothing was read.
     */
    public StringBuilder send(String doc) {

        StringBuilder sBuilder = new StringBuilder();
        doc = xmlVersion + doc;
        // The count is doc.length() - 1, which is the text length without xmlVersion's leading
        // space. A 100-char body gives a 155-char doc (55 from xmlVersion) and the header
        // "CarbonAPIXML1 154". The count is in Java chars, not encoded bytes.
        String cmd = CarbonAPIXML1 + (doc.length() - 1) + doc;
        logger.debug("Calling Rhozet with following XML code: \n" + cmd);
        try {
            // The socket is null here when bind was not called first, or when a previous send
            // already closed it. An earlier reason is kept, and only a missing one is filled in.
            if (this.requestSocket == null || !requestSocket.isConnected() || !requestSocket.isBound()) {
                if (reason == null) {
                    reason = "socket closed";
                }
                return null;
            }
            pWriter.println(cmd);
            String line;
            boolean done = false;
            // Reads line by line until end of stream or the reply's end. The end is a line
            // containing "</Reply>", or a one-line reply starting "<Reply " with no later '<' that
            // ends in "/>".
            while (!done) {
                line = inputReader.readLine();
                if (line == null) {
                    done = true;
                    break;
                }
                sBuilder.append(line + "\n");
                if (line.contains("</Reply>")) {
                    done = true;
                } else if (line.startsWith("<Reply ") && line.indexOf("<", 5) == -1 && line.trim().endsWith("/>")) {
                    done = true;
                }
            }

            // Drops any text before the XML declaration so XStream sees the document only. If
            // "<?xml" is absent, indexOf gives -1 and delete throws
            // StringIndexOutOfBoundsException. That exception is caught below, so the text is
            // returned unstripped with reason set.
            if (sBuilder.length() > 0) {
                int pos = sBuilder.indexOf("<?xml");
                sBuilder = sBuilder.delete(0, pos);
                logger.debug("pure xml:\n" + sBuilder.toString());
            } else {
                reason = "Reply from transcode request has zero of length";
                logger.debug(reason);
                sBuilder = null;
            }

        } catch (IOException e) {
            reason = e.getMessage();
            logger.error("IOException: " + e.getMessage());
        } catch (StringIndexOutOfBoundsException e) {
            reason = e.getMessage();
            logger.error(e);
        } catch (Exception e) {
            reason = e.getMessage();
            logger.error(e);
        } finally {
            closeAll();
        }
        // After an IOException this may still hold the partial text read before the error, not
        // null.
        return sBuilder;
    }

    /**
     * When preset is null, the instance's presetGUID is used. Returns the job GUID from the
     * server's reply, or null when binding, the destination check or sending fails.
     */
    public String transcode(String sourceFileName, String preset) {
        if (!bind(host, port)) {
            return null;
        }

        JobQueueRequest jbr = new JobQueueRequest();


        SourceAttr source = new SourceAttr();
        PathConverter pc = PathConverter.getInstance();
        // PathConverter rewrites Unix-style paths into UNC form before they go into the request.
        sourceFileName = pc.convertUnixToUNC(sourceFileName);
        source.setFilename(sourceFileName);
        // Reads SourceFilter_1..10 from message, which must already be set.
        populateSorceFilters(source);

        ArrayList<SourceAttr> sourceArray = new ArrayList<SourceAttr>();
        sourceArray.add(source);

        jbr.setSources(sourceArray);

        DestinationAttr desAttr = new DestinationAttr();
        populateDestFilters(desAttr);

        if (preset == null) {
            desAttr.setPresetGUID(presetGUID);
        } else {
            desAttr.setPresetGUID(preset);
        }


        // Runs after bind has opened the socket, so closeAll is called here to release it before
        // returning.
        if (destFolder == null) {
            reason = "destination folder must be set";
            logger.error(reason);
            closeAll();
            return null;
        }

        // The field is replaced by its converted form, so a later call converts the already
        // converted path again. destFilename below works the same way.
        destFolder = pc.convertUnixToUNC(destFolder);
        desAttr.setDestinationLocation(destFolder);
        if (destFilename != null) {
            destFilename = pc.convertUnixToUNC(destFilename);
            desAttr.setDestinationFilename(destFilename);
        }

        ArrayList<DestinationAttr> destArray = new ArrayList<DestinationAttr>();
        destArray.add(desAttr);
        jbr.setDestinations(destArray);

        ProjectSettings projectSettings = new ProjectSettings();
        // Overwrite is always requested; only priority and tags are optional.
        projectSettings.setTargetOverWrite_DWD(new Integer(1));
        if (this.priority != null) {
            projectSettings.setPriority_DWD(new Integer(priority));
        }

        if (this.assignedTags != null) {
            projectSettings.setAssignedTags(assignedTags);
        }
        jbr.setProjectSetting(projectSettings);

        logger.debug("Message created: " + xstream.toXML(jbr));
        StringBuilder sb = send(xstream.toXML(jbr));
        if (sb == null) {
            return null;
        }
        logger.debug("Response from rhozet: " + sb.toString());
        // The GUID is returned whether or not Success is set; on failure the error is only logged
        // at debug level.
        ReplyResponse result = (ReplyResponse) replyResponseStream.fromXML(sb.toString());
        logger.debug("Server response, Success=" + result.isSuccess() + "\nGUID = " + result.getGUID());
        if (!result.isSuccess()) {
            logger.debug("Server response, Error: " + result.getError());
        }
        return result.getGUID();
    }

    public String transcode(String sourceFileName) {
        return transcode(sourceFileName, null);
    }

    /**
     * Sends a Version task and returns the version attribute, or null when binding or sending
     * fails or Success is false.
     */
    public String requestVersion() {
        if (!bind(this.host, this.port)) {
            return null;
        }
        StringBuilder sb = send(xstream.toXML(new cnpsXMLHeader("Version")));
        if (sb == null || sb.length() <= 0) {
            if (reason == null) {
                reason = "Error occured while sending to Rhozet";
            }
            logger.error(reason);
            return null;
        }
        logger.debug("Response from rhozet: " + sb.toString());
        ReplyResponse result = (ReplyResponse) replyResponseStream.fromXML(sb.toString());
        if (!result.isSuccess()) {
            return null;
        }
        return result.getVersion();
    }

    /**
     * A successful ping is any non-null version string.
     */
    public String ping() {
        return requestVersion();
    }

    /**
     * Builds, sends and parses the profile list. Used only by setPresetGUID to check that a GUID
     * exists.
     */
    private ProfileListReply profileList() {
        if (!bind(this.host, this.port)) {
            return null;
        }
        ProfileListRequest pl = new ProfileListRequest();
        StringBuilder sb = send(xstream.toXML(pl));
        if (sb == null || sb.length() <= 0) {
            if (reason == null) {
                reason = "Error occured while sending to Rhozet";
            }
            logger.error(reason);
            return null;
        }
        logger.debug("Response from rhozet: " + sb.toString());
        return (ProfileListReply) profileListReplyStream.fromXML(sb.toString());
    }

    /**
     * Returns the parsed QueryInfo result even when it reports an error, and sets reason to
     * explain it. Returns null only when binding or sending fails or the reply has no QueryInfo
     * result.
     */
    public QueryInfoReply jobQueryInfo(String guid) {
        // 1. Socket
        if (!bind(this.host, this.port)) {
            return null;
        }
        cnpsXMLHeader jobQuery = new cnpsXMLHeader("JobCommand");
        JobCommand jc = new JobCommand("QueryInfo");
        jc.setGUID(guid);
        jobQuery.setJobCommand(jc);
        StringBuilder sb = send(xstream.toXML(jobQuery));
        if (sb == null || sb.length() <= 0) {
            if (reason == null) {
                reason = "Error occured while sending to Rhozet";
            }
            return null;
        }
        logger.debug("Response from rhozet: " + sb.toString());
        ReplyResponse result = (ReplyResponse) replyResponseStream.fromXML(sb.toString());
        QueryInfoReply qir = result.getQueryInfoResult();
        if (qir != null) {
            // For ERROR, reason becomes all reported error texts, one per line. STOPPED gets a
            // fixed message, and other statuses leave reason unchanged.
            if (qir.getStatus().equalsIgnoreCase("ERROR")) {
                StringBuilder a = new StringBuilder();
                ArrayList<RhozetError> errors = qir.getFailures().getErrors().getReasons();
                for (RhozetError e : errors) {
                    a.append(e.getError() + "\n");
                }
                reason = a.toString();
            } else if (qir.getStatus().equalsIgnoreCase("STOPPED")) {
                reason = "Job manually stopped on the transcoder.";
            }
        } else {
            reason = "Job not found";
        }

        return qir;
    }

    /**
     * Closing the socket also closes the streams that bind took from it. requestSocket is set to
     * null only when close succeeds, which is what send's null check relies on.
     */
    private void closeAll() {
        if (requestSocket != null) {
            try {
                requestSocket.close();
                requestSocket = null;
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public String getReason() {
        return this.reason;
    }

    /**
     * @param destFolder the destFolder to set
     */
    public void setDestFolder(String destFolder) {
        this.destFolder = destFolder;
    }

    /**
     * @param destFilename the destFilename to set
     */
    public void setDestFilename(String destFilename) {
        this.destFilename = destFilename;
    }

    /**
     * @return the presetGUID
     */
    public String getPresetGUID() {
        return presetGUID;
    }

    /**
     * @param name the key under which the profile id is stored
     * @param newGuid the presetGUID to set
     */
    public boolean setPresetGUID(String name, String newGuid) {
        // Costs a full connection round trip: it lists the server's profiles before accepting the
        // GUID.
        final ProfileListReply res = this.profileList();
        if (res == null) {
            this.reason = "Unable to retreive list of Profiles from Rhozet System";
            return false;
        }
        for (Profile p : res.getProfile()) {
            // GUIDs match ignoring case. The id is stored under name, while the constructors and
            // setUrl read it back under "host:port", so the two must match for it to be reused.
            if (p.getGuid().equalsIgnoreCase(newGuid)) {
                this.presetGUID = newGuid;
                ProfileIdStorageManager.getInstance().setProfileId(name, newGuid);
                return true;
            }

        }
        this.reason = "ProfileGuid must exist on Rhozet System";
        return false;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getAssignedTags() {
        return assignedTags;
    }

    public void setAssignedTags(String assignedTags) {
        this.assignedTags = assignedTags;
    }

    /**
     * Returns true not only when the server reports an active job but also when binding or sending
     * fails. In both failure cases it counts as busy.
     */
    public boolean hasActiveJob() {
        if (!bind(this.host, this.port)) {
            return true;
        }

        cnpsXMLHeader jobListStatusReq = new JobListStatusRequest();
        StringBuilder sb = send(xstream.toXML(jobListStatusReq));

        if (sb == null || sb.length() <= 0) {
            System.err.println("Error occured while sending to Rhozet");
            return true;
        }
        logger.debug("Response from rhozet: " + sb.toString());
        JobListStatusReply result = (JobListStatusReply) jobListStatusReplyStream.fromXML(sb.toString());
        return result.hasActiveJob();
    }

    /**
     * Takes either "host port", or this class's canonical name followed by host and port; any
     * other argument count uses localhost:1120. Prints the server version, or null on failure.
     */
    public static void main(String[] args) {
        RhozetConnection client;
        if (args.length == 0) {
            client = new RhozetConnection();
        } else if (args[0].equalsIgnoreCase(RhozetConnection.class.getCanonicalName()))
        {
            if (args.length == 3) {
                System.out.println(args[1] + ";" + args[2]);
                client = new RhozetConnection(args[1], Integer.parseInt(args[2]));
            } else {
                client = new RhozetConnection();
            }
        } else if (args.length == 2) {
            System.out.println(args[0] + ";" + args[1]);
            client = new RhozetConnection(args[0], Integer.parseInt(args[1]));
        } else {
            client = new RhozetConnection();
        }
        System.out.println(client.requestVersion());

    }

    /**
     * Submits a fixed file, then polls jobQueryInfo every 333 ms until progress passes 99 or the
     * status is ERROR. A null result is retried at once without sleeping.
     */
    private void testTranscodeAndProgress() {

        String guid = this.transcode("c:/tmp/10sec.mpg");

        while (true) {
            QueryInfoReply qir = jobQueryInfo(guid);
            if (qir == null) {
                continue;
            }
            System.out.println(qir.getProgress_DWD());
            if (qir.getProgress_DWD().intValue() > 99) {
                return;
            }
            if (qir.getStatus().equalsIgnoreCase("ERROR")) {
                StringBuilder a = new StringBuilder();
                ArrayList<RhozetError> errors = qir.getFailures().getErrors().getReasons();
                for (RhozetError e : errors) {
                    a.append(e.getError() + "\n");
                }
                System.err.println(a.toString());
                return;
            }
            try {
                Thread.sleep(333);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Maps message keys SourceFilter_1..SourceFilter_10 onto filter slots 0..9 of the source; for
     * example, SourceFilter_3 fills Filter_2. Null or blank values leave the slot unset, and each
     * value is passed as both arguments of setModuleDate.
     */
    private void populateSorceFilters(SourceAttr source) {

        //Apply Filter
        String filter0 = message.getValue("SourceFilter_1");
        if (filter0 != null && !filter0.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter0, filter0);
            source.setFilter_0(filter);
        }

        //Apply Filter2
        String filter1 = message.getValue("SourceFilter_2");
        if (filter1 != null && !filter1.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter1, filter1);
            source.setFilter_1(filter);
        }

        //Apply Filter3
        String filter2 = message.getValue("SourceFilter_3");
        if (filter2 != null && !filter2.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter2, filter2);
            source.setFilter_2(filter);
        }

        //Apply Filter4
        String filter3 = message.getValue("SourceFilter_4");
        if (filter3 != null && !filter3.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter3, filter3);
            source.setFilter_3(filter);
        }

        //Apply Filter5
        String filter4 = message.getValue("SourceFilter_5");
        if (filter4 != null && !filter4.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter4, filter4);
            source.setFilter_4(filter);
        }

        //Apply Filter6
        String filter5 = message.getValue("SourceFilter_6");
        if (filter5 != null && !filter5.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter5, filter5);
            source.setFilter_5(filter);
        }

        //Apply Filter7
        String filter6 = message.getValue("SourceFilter_7");
        if (filter6 != null && !filter6.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter6, filter6);
            source.setFilter_6(filter);
        }

        //Apply Filter8
        String filter7 = message.getValue("SourceFilter_8");
        if (filter7 != null && !filter7.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter7, filter7);
            source.setFilter_7(filter);
        }

        //Apply Filter9
        String filter8 = message.getValue("SourceFilter_9");
        if (filter8 != null && !filter8.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter8, filter8);
            source.setFilter_8(filter);
        }

        //Apply Filter10
        String filter9 = message.getValue("SourceFilter_10");
        if (filter9 != null && !filter9.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter9, filter9);
            source.setFilter_9(filter);
        }
    }

    /**
     * Same mapping as for the source filters, with DestinationFilter_1..DestinationFilter_10 going
     * to destination slots 0..9 and blank values skipped.
     */
    private void populateDestFilters(DestinationAttr dest) {
        String filter0 = message.getValue("DestinationFilter_1");
        if (filter0 != null && !filter0.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter0, filter0);
            dest.setFilter_0(filter);
        }

        String filter1 = message.getValue("DestinationFilter_2");
        if (filter1 != null && !filter1.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter1, filter1);
            dest.setFilter_1(filter);
        }

        String filter2 = message.getValue("DestinationFilter_3");
        if (filter2 != null && !filter2.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter2, filter2);
            dest.setFilter_2(filter);
        }

        //Apply Filter4
        String filter3 = message.getValue("DestinationFilter_4");
        if (filter3 != null && !filter3.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter3, filter3);
            dest.setFilter_3(filter);
        }

        //Apply Filter5
        String filter4 = message.getValue("DestinationFilter_5");
        if (filter4 != null && !filter4.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter4, filter4);
            dest.setFilter_4(filter);
        }

        //Apply Filter6
        String filter5 = message.getValue("DestinationFilter_6");
        if (filter5 != null && !filter5.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter5, filter5);
            dest.setFilter_5(filter);
        }

        //Apply Filter7
        String filter6 = message.getValue("DestinationFilter_7");
        if (filter6 != null && !filter6.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter6, filter6);
            dest.setFilter_6(filter);
        }

        //Apply Filter8
        String filter7 = message.getValue("DestinationFilter_8");
        if (filter7 != null && !filter7.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter7, filter7);
            dest.setFilter_7(filter);
        }

        //Apply Filter9
        String filter8 = message.getValue("DestinationFilter_9");
        if (filter8 != null && !filter8.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter8, filter8);
            dest.setFilter_8(filter);
        }

        //Apply Filter10
        String filter9 = message.getValue("DestinationFilter_10");
        if (filter9 != null && !filter9.trim().isEmpty()) {
            TranscodeFilter filter = new TranscodeFilter();
            filter.setModuleDate(filter9, filter9);
            dest.setFilter_9(filter);
        }
    }

}
