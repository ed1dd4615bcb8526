package com.dornemex.host;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAddress;
import com.dornemex.eas.mobile.MobileConfigInfo;
import com.dornemex.eas.mobile.framework.AbastractMobileGatewayProvider;
import com.dornemex.eas.mobile.framework.MobileMsgInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a gateway vendor of the host: an example vendor. It sends an SMS by writing it to the outbox (channel
 * "vendor-sms", with its gateway id), tests the connection by opening the configured host and
 * port, reports the number of SMS it has sent as balance, and receives the replies left in the
 * outbox folder "replies" (files with "From" and "Gateway-Id" headers and the reply text), each
 * taken once; a notice to a sender (channel "vendor-notice") goes to the outbox too.
 */
public class ExampleGatewayProvider extends AbastractMobileGatewayProvider {
    protected boolean _testConnection(MobileConfigInfo config) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(config.getHost(), Integer.parseInt(config.getPort())), 5000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected String _displayBalance(MobileConfigInfo config) {
        String[] sent = Outbox.folder().list((dir, name) -> name.endsWith("-vendor-sms.txt"));
        return "Sent: " + (sent == null ? 0 : sent.length);
    }

    protected boolean _sendMessage(MobileMsgInfo msg, MobileConfigInfo config, Context ctx) throws BOSException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("From", msg.getSenderPhoneNo());
        headers.put("To", msg.getReceiverPhoneNo());
        headers.put("Gateway-Id", msg.getMsgIdInGateway());
        headers.put("Revertible", String.valueOf(msg.isRevertible()));
        try {
            Outbox.write("vendor-sms", headers, msg.getContent(), null);
        } catch (IOException e) {
            throw new BOSException(e);
        }
        return true;
    }

    /** A notice (such as the one to an unknown sender) goes to the outbox, channel "vendor-notice". */
    public boolean sendMessage(KDMessage kdMsg) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        KDMessageAddress[] to = kdMsg.getReceivers();
        headers.put("To", to == null || to.length == 0 ? null : to[0].getDetail());
        headers.put("Subject", kdMsg.getTitle());
        headers.put("Relative-Id", kdMsg.getRelativeId());
        try {
            Outbox.write("vendor-notice", headers, kdMsg.getContent(), null);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    protected MobileMsgInfo[] _receiveMessage(MobileConfigInfo config, Context ctx) throws BOSException {
        File[] files = new File(Outbox.folder(), "replies").listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        List<MobileMsgInfo> replies = new ArrayList<MobileMsgInfo>();
        try {
            for (File f : files) {
                Map<String, String> reply = Outbox.read(f);
                replies.add(new MobileMsgInfo(null, reply.get("body"), reply.get("Gateway-Id"), reply.get("From")));
                f.delete();
            }
        } catch (IOException e) {
            throw new BOSException(e);
        }
        return replies.toArray(new MobileMsgInfo[0]);
    }
}
