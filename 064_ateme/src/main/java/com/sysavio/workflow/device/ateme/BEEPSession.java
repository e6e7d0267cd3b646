package com.sysavio.workflow.device.ateme;

import com.sysavio.workflow.adaptor.AdaptorRuntimeException;

import java.net.URI;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.lib.Reply;
import org.beepcore.beep.transport.tcp.TCPSessionCreator;

/**
 * Talks to the transcoder over BEEP: each request opens a session to the device URL
 * (beep://host:port, http://host:port or host:port), starts a channel on the profile that the
 * device offers, sends the request as one MSG and returns the text of its reply.
 */
public class BEEPSession {

  private static final Logger logger = Logger.getLogger(BEEPSession.class);

  private final String url;

  public BEEPSession(String url) {
    this.url = url;
  }

  /**
   * Sends the request and returns the reply. An ERR reply or a failure to reach the device
   * throws AdaptorRuntimeException.
   */
  public String sendRequest(String request) {
    Session session = null;
    Channel channel = null;
    try {
      session = startSession(url);
      channel = startChannel(session);
      Reply reply = new Reply();
      channel.sendMSG(new StringOutputDataStream("application/xml", request), reply);
      Message message = reply.getNextReply();
      String text = message.getDataStream().getString();
      if (message.getMessageType() == Message.MESSAGE_TYPE_ERR) {
        throw new AdaptorRuntimeException("The transcoder refused the request: " + text);
      }
      return text;
    } catch (BEEPException e) {
      throw new AdaptorRuntimeException("Cannot reach the transcoder at " + url + ": " + e.getMessage(), e);
    } finally {
      close(channel, session);
    }
  }

  public static Session startSession(String connectionString) throws BEEPException {
    String address = connectionString.trim();
    if (!address.contains("://")) {
      address = "beep://" + address;
    }
    URI uri = URI.create(address);
    if (uri.getHost() == null || uri.getPort() < 0) {
      throw new BEEPException("No host and port in " + connectionString);
    }
    logger.debug("Opening BEEP session to " + uri.getHost() + ":" + uri.getPort());
    return TCPSessionCreator.initiate(uri.getHost(), uri.getPort());
  }

  /**
   * Starts a channel on the first profile that the device offered in its greeting.
   */
  public static Channel startChannel(Session session) throws BEEPException {
    String[] profiles = session.getPeerProfiles();
    if (profiles.length == 0) {
      throw new BEEPException("The transcoder offers no profile");
    }
    return session.startChannel(profiles[0]);
  }

  private static void close(Channel channel, Session session) {
    try {
      if (channel != null) {
        channel.close();
      }
    } catch (BEEPException e) {
      logger.debug("Closing the channel failed: " + e.getMessage());
    }
    try {
      if (session != null) {
        session.close();
      }
    } catch (BEEPException e) {
      logger.debug("Closing the session failed: " + e.getMessage());
    }
  }
}
