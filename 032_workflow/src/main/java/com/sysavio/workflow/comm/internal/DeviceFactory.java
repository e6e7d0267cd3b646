package com.sysavio.workflow.comm.internal;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.comm.TCPDevice;

import java.net.MalformedURLException;

import org.apache.log4j.Logger;

/**
 * Maps a URL to a device by its scheme prefix. Only tcp, net.tcp, http and https URLs are
 * accepted.
 */
public class DeviceFactory
{
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(DeviceFactory.class));

    public static DeviceFactory newInstance()
    {
        return new DeviceFactory();
    }

    public IDevice createDevice(String url) throws MalformedURLException
    {
        return createDevice(url, null);
    }

    public IDevice createDevice(String url, String name) throws MalformedURLException
    {
        LOGGER.debug("Creating device for url " + url);

        if (url.startsWith("tcp://") || url.startsWith("net.tcp://"))
        {
            String[] components = url.split("tcp://");
            String[] hostAndPort = components[1].split(":");

            String ip = hostAndPort[0];
            // The port stays 0 when the URL has no ":port" part.
            int port = 0;
            if (hostAndPort.length == 2)
            {
                port = Integer.parseInt(hostAndPort[1]);
            }
            return new TCPDevice(ip, port, name);
        }
        else if (url.startsWith("http://") || url.startsWith("https://"))
        {
            return new HTTPDevice(url, name);
        }
        else
        {
            throw new MalformedURLException("URL " + url + " is not supported");
        }
    }
}
