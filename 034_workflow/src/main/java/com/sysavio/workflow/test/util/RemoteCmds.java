package com.sysavio.workflow.test.util;

import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs shell commands on a remote host over one password-authenticated SSH connection. Each
 * command opens a new session, stored in sess, so concurrent calls on one instance share that
 * field.
 */
public class RemoteCmds 
{               
	Connection 	conn;
	Session 	sess;
	StringBuilder 	sb;
	String	  	command;
	InputStream 	stdout;
	InputStream 	stderr;
	BufferedReader  stdoutReader; 
	BufferedReader  stderrReader;
	
    private final long  	EXIT_SIGNAL_TIMEOUT = 10000L;
	private String 		ipAddress;
    private String 		sshUsername;
    private String 		sshPassword;
    private int			port;
    
    /**
     * Default Constructor
     */
    public RemoteCmds() {
    }
    
    /**
     * Constructor that allows instantiation and call to connect() in same line.
     * @param ipAddress
     * @param sshUsername
     * @param sshPassword
     */
    public RemoteCmds(String ipAddress, String sshUsername, String sshPassword) {
        // Connects immediately on port 22. A failure throws an unchecked exception.
        this.connect(ipAddress, sshUsername, sshPassword); 
    }
    
    /**
     * Constructor that allows instantiation and call to connect() in same line.
     * @param ipAddress
     * @param sshUsername
     * @param sshPassword
     * @param port
     */
    public RemoteCmds(String ipAddress, String sshUsername, String sshPassword, int port) {
        this.connect(ipAddress, sshUsername, sshPassword, port); 
    }

    /**
     * Create a connection to remote host
     * @param ipAddress
     * @param sshUsername
     * @param sshPassword
     */
    public void connect(String ipAddress, String sshUsername, String sshPassword) {
        this.connect(ipAddress, sshUsername, sshPassword, 22);
    }
    
    /**
     * Create a connection to remote host
     * @param ipAddress
     * @param sshUsername
     * @param sshPassword
     * @param port
     */
    public void connect(String ipAddress, String sshUsername, String sshPassword, int port) {
        this.ipAddress = ipAddress;
        this.sshUsername = sshUsername;
        this.sshPassword = sshPassword;
        this.port = port;
        
        try {
            conn = new Connection(ipAddress, port);
            conn.connect();
            boolean isAuthenticated = conn.authenticateWithPassword(sshUsername, sshPassword);

            if (!isAuthenticated)
                throw new IOException("Authentication failed.");
            
        } catch (IOException e) {
            // Authentication failures and I/O errors both reach the caller as an unchecked
            // exception.
            e.printStackTrace(System.err);
            throw new RuntimeException(e);
        }
    }
    
    public String getIpAddress() {
        return ipAddress;
    }
    
    public String getSshUsername() {
        return sshUsername;
    }
    
    public String getSshPassword() {
        return sshPassword;
    }
    
    public int getPort() {
        return port;
    }
    
    /**
     * 
     * @deprecated
     * <b>Deprecation reason:</b>  Method does not return exit status and swallows all exceptions.<br>
     * Use runCmd(command...) instead.<br>
     * <br>
     * 	Runs remote command, returns output results from command.  Prints output 
     *  of command to stdout.
     *  If any exceptions are hit, the exception's toString() is printed to stderr and returned
     *  to caller.
     * @return String of command output
     */
    @Deprecated
    public String runCommand(String cmd) {
    	return runCommand(cmd, false);
    }
    
    /**
     * @deprecated
     * <b>Deprecation reason:</b>  Method does not return exit status and swallows all exceptions.<br>
     * Use runCmd(command, isSilent) instead.<br>
     * <br>
     * Runs remote command, returns output results from command
     * If any exceptions are hit, the exception's toString() is printed to stderr and returned
     * to caller.
     * @param isSilent If true, does not print output of command to stdout
     * @return String of command output
     */
    @Deprecated
    public String runCommand(String cmd, boolean isSilent) {
        try {
            openSessionExecuteCmd(cmd);
            // The session is closed on success and on error. On error the exception text is returned in
            // place of the output, so the caller sees no exception.
            try {
                return readOutput(isSilent);
            } finally {
                sess.close();
            }
        } catch (IOException e) {
            e.printStackTrace(System.err);
            return e.toString();
        }
    }

    /**
     * Runs remote command, returns output results from command.
     * 
     * @param cmd
     * 			command to execute on remote system
     * @param isSilent
     * 			if true, does not print output of command to stdout
     * 
     * @return String
     * 			The result of the command that was executed
     * 
     * @throws Exception
     * 			Throws an exception if there are IO errors, or if the return status of the command returned a non-zero status code
     */
    public String runCmd(String cmd, boolean isSilent) throws Exception {    	
    	openSessionExecuteCmd(cmd);
        String result;
        Integer exitStatus;
        try {
            // Output is read to the end of both streams before waiting for the exit status.
            result = readOutput(isSilent);        
            // Wait for the exit status, or the exit signal if the command was killed
            sess.waitForCondition(ChannelCondition.EXIT_STATUS | ChannelCondition.EXIT_SIGNAL, EXIT_SIGNAL_TIMEOUT);
            exitStatus = sess.getExitStatus();        
        } finally {
            sess.close();
        }

        // A null or non-zero status throws. The message carries the command, the status and the
        // collected output.
        if (exitStatus == null || exitStatus != 0) {
        	throw new Exception(cmd + "\nRemote command executed unsuccessfully, exit status = " + exitStatus + ": " + result);
        }
        
        return result; 
    }
    
    /**
     * Runs remote command, returns output results from command, Prints output 
     * of command to stdout.
     * 
     * @param cmd
     * 			command to execute on remote system
     * 
     * @return String
     * 			The result of the command that was executed
     * 
     * @throws Exception
     * 			Throws an exception if there are IO errors, or if the return status of the command returned a non-zero status code
     */
    public String runCmd(String cmd) throws Exception {
        return runCmd(cmd, false);
    }

    /**
     * Reads output of command, prints to stdout, and returns the output.
     * @param isSilent If true, does not echo results to stdout
     * @return the collected stdout and stderr output
     * @throws IOException
     */
    private String readOutput(boolean isSilent) throws IOException {
    	sb = new StringBuilder();
    	String lineSep = System.getProperty("line.separator");
    	// stdout is read to its end first, then stderr.
    	stdout = new StreamGobbler(sess.getStdout());
        stderr = new StreamGobbler(sess.getStderr());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));
        stderrReader = new BufferedReader(new InputStreamReader(stderr));       
        String line;
        
        while ((line = stdoutReader.readLine()) != null) {
            // stdout lines keep a line separator. stderr lines get an "Error: " prefix, are
            // appended without a separator, and are printed even when isSilent is true.
            sb.append(line + lineSep);
            if (!isSilent) {
                System.out.println(line);
            }
        }
        
        while ((line = stderrReader.readLine()) != null) {
        	String err = "Error: " + line;
        	System.out.println(err);
            sb.append(err);
        }

        stdoutReader.close();
        stderrReader.close();        
        stdout.close();
        stderr.close();
        return sb.toString();	
    }

    /**
     * Opens session using the connection, and executes the command
     * @param cmd
     * @throws IOException
     */
    private void openSessionExecuteCmd(String cmd) throws IOException {
        sess = conn.openSession();
        sess.execCommand(cmd);           
    }
    
    /**
     * Just execute the command and close the session. 
     * Will not wait for its completion
     * @param cmd
     */
    public void runProcess(String cmd) {
        try {   
            // Errors are printed only, and the method never reports whether the command succeeded.
            openSessionExecuteCmd(cmd);
        	sess.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
    
    /**
     * Just execute the command and close the session.
     * Waits the given time before closing the session
     * @param cmd command to execute
     * @param waitMilliSeconds number of milliseconds to wait after command execution
     */
    public void runProcess(String cmd, long waitMilliSeconds) {
        try {   
            openSessionExecuteCmd(cmd);
            // The sleep gives the command time to run before the session closes. An interruption
            // is printed like any other error.
            Thread.sleep(waitMilliSeconds);
            sess.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
    
    /**
     * Returns a session that is open for use. 
     * Used typically if manual SSH is needed or custom code needs to execute a series of remote commands
     * @return the opened session
     * @throws IOException
     */
    public Session openSession() throws IOException {
        // The caller owns the returned session and must close it. It is separate from sess.
        return conn.openSession();
    }
    
    /**
     * Closes connection to remote host
     */
    public void disconnect() {
        conn.close();
    }
}
