/*
 * Runs shell commands on a remote host over SSH with password login. The caller sets host, port
 * (default 22), user and password through the constructor or setters, calls connect() to open the
 * session kept in a field, calls doCommand as often as needed (each call opens and closes its own
 * exec channel on that one session), and finally calls disconnect(). doCommand on a null session,
 * before connect or after disconnect, throws NullPointerException. The JSch instance is static and
 * shared by every instance, so the known_hosts file loaded in connect applies to all of them.
 */
package com.sysavio.workflow.tools;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class SshUtils {

    private static final int CONNECTION_TIMEOUT = 5000;
    private String hostip;
    private int port = 22;
    private String username;
    private String password;
    private static final JSch jsch = new JSch();
    private Session session = null;
    /**
     * Holds the output of the last command run; each doCommand call resets and overwrites it.
     */
    private String command_result = "";
    private Logger logger = Logger.getLogger(SshUtils.class);

    public SshUtils() {
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            // ignored; the session is released below regardless
        } finally {
            if (session != null) {
                session.disconnect();
                session = null;
            }
        }
    }

    /**
     * Captures only the command's standard output; each line gets a trailing "\n", so lines "x"
     * and "y" yield "x\ny\n". The loop blocks until the remote side closes the stream. The exit
     * status is not checked, and the command and its output are echoed to System.out.
     */
    public String doCommand(String command) throws JSchException,
            IOException {
        StringBuilder stringBuilder = new StringBuilder();
        ChannelExec execChannel = (ChannelExec) session.openChannel("exec");
        BufferedReader bufferedReader = null;

        try {
            // The stream is obtained before execChannel.connect(), so output written as soon as
            // the command starts is not missed.
            bufferedReader = new BufferedReader(new InputStreamReader(
                    execChannel.getInputStream()));
            execChannel.setCommand(command);

            System.out.println(username + "@" + hostip + " : " + command);

            execChannel.connect();
            command_result = "";
            String line = bufferedReader.readLine();

            while (line != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
                command_result = stringBuilder.toString();
                line = bufferedReader.readLine();
            }
            command_result = stringBuilder.toString();

        } finally {
            // Only the exec channel is closed; the session stays open for further commands.
            execChannel.disconnect();
        }

        System.out.println(command_result);

        return command_result;
    }

    /**
     * JSchException is logged and then rethrown, and session is left null. The timeout is 5000 ms.
     */
    public void connect() throws Exception {
        try {
            session = jsch.getSession(getUsername(), getHostip(),
                    getPort());
            session.setPassword(getPassword());

            File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
            if (knownHosts.isFile()) {
                // Sets known hosts on the shared static JSch, so the setting persists for later
                // connections from any instance.
                jsch.setKnownHosts(knownHosts.getPath());
            }
            // With strict checking, a host key not present in known_hosts makes connect fail with
            // a JSchException.
            session.setConfig("StrictHostKeyChecking", "yes");
            session.connect(CONNECTION_TIMEOUT);
        } catch (JSchException e) {
            session.disconnect();
            session = null;
            if (logger != null) {
                logger.error("Fail to setup SSH connection!\n");
            } else {
                System.out.println("Fail to setup SSH connection!");
            }
            throw e;
        }
    }

    /**
     * Safe to call repeatedly: a second call finds session null and returns.
     */
    public void disconnect() {
        if (session == null)
            return;

        session.disconnect();
        session = null;
    }

    public String getHostip() {
        return hostip;
    }

    public void setHostip(String hostip) {
        this.hostip = hostip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Port keeps its default of 22.
     */
    public SshUtils(String hostip, String username, String password) {
        super();
        this.hostip = hostip;
        this.username = username;
        this.password = password;
    }

    /**
     * Demo: connects to the host from the cms.host property (default localhost) and runs the same
     * templated command twice, with %s filled in as "cs1" and then "app1", before disconnecting;
     * any exception is printed and ends the run.
     */
    public static void main(String[] args) {
        try {
            String cmd= "ssh root@%s \"ip a | grep inet | grep 10.116.*  |  awk -F ' ' '{print \\$2}' | awk -F '/' '{print \\$1}'\"  | grep -v 10.116.54.79";

            SshUtils sshUtils = new SshUtils(System.getProperty("cms.host", "localhost"), "root", "<password>");
            sshUtils.connect();
            sshUtils.doCommand(String.format(cmd,"cs1"));
            sshUtils.doCommand(String.format(cmd,"app1"));
            sshUtils.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
