package com.dornemex.bos.message.client;

import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAddress;
import com.dornemex.bos.message.common.KDMimeType;
import com.dornemex.host.Outbox;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's message client. connect opens a TCP connection to the gateway server
 * (monitors are told), disConnect closes it. A message sent is written to the outbox (Outbox),
 * its channel taken from the first receiver ("mp:sms" sms, "mp:mail" mail); a message without
 * receivers is not sent. A message the gateway server delivers goes to every listener.
 */
public class BizInterface {
    private static final Logger logger = Logger.getLogger(BizInterface.class);
    private final List<ConnectMonitor> monitors = new ArrayList<ConnectMonitor>();
    private final List<KDMsgListener> listeners = new ArrayList<KDMsgListener>();
    private Socket socket;

    BizInterface() {
    }

    public synchronized boolean connect(String hostname, int port, String loginName, String password) {
        disConnect();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(hostname, port), 5000);
        } catch (IOException e) {
            logger.info("gateway server " + hostname + ":" + port + " not reached: " + e.getMessage());
            return false;
        }
        socket = s;
        for (ConnectMonitor m : monitors) {
            m.connectChanged(true);
        }
        return true;
    }

    public synchronized void disConnect() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            logger.info("close: " + e.getMessage());
        }
        socket = null;
        for (ConnectMonitor m : monitors) {
            m.connectChanged(false);
        }
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    public synchronized void addConnectMonitor(ConnectMonitor monitor) {
        monitors.add(monitor);
    }

    public synchronized void addMsgListener(KDMsgListener listener) {
        listeners.add(listener);
    }

    /** Host part: a message arriving from the gateway server. */
    public void deliver(KDMessage msg) {
        List<KDMsgListener> all;
        synchronized (this) {
            all = new ArrayList<KDMsgListener>(listeners);
        }
        for (KDMsgListener l : all) {
            l.onMessage(msg);
        }
    }

    public boolean sendMessage(KDMessage msg) {
        KDMessageAddress[] receivers = msg.getReceivers();
        if (receivers == null || receivers.length == 0) {
            return false;
        }
        StringBuilder to = new StringBuilder();
        for (KDMessageAddress r : receivers) {
            to.append(to.length() == 0 ? "" : ";").append(r.getDetail());
        }
        String device = receivers[0].getDeviceName();
        String channel = "mp:sms".equals(device) ? "sms" : "mp:mail".equals(device) ? "mail" : device;
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Id", msg.getId());
        headers.put("Relative-Id", msg.getRelativeId());
        headers.put("From", msg.getSender() == null ? null : msg.getSender().getDetail());
        headers.put("To", to.toString());
        headers.put("Cc", msg.getCc());
        headers.put("Bcc", msg.getBcc());
        headers.put("Subject", msg.getTitle());
        headers.put("Content-Type", msg.getMimeType() == KDMimeType.HTML ? "text/html" : "text/plain");
        try {
            Outbox.write(channel, headers, msg.getContent(), msg.getAttachments());
            return true;
        } catch (IOException e) {
            logger.error("outbox not written", e);
            return false;
        }
    }
}
