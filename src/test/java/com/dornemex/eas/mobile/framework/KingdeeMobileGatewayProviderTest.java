/*
 * Exercises the message-client gateway provider against a per-test outbox folder, where each send
 * is expected to leave one file per channel. OutboxRule reads that file back and deletes it, so
 * later only() calls in the same test see just the newest message. The host.mail.oldGateway system
 * property switches sendMail to a second path with different sender and body rules, and newGateway
 * clears it after every test so the switch never reaches the next one. The connection test runs
 * against a loopback ServerSocket and records monitor and listener callbacks in the order they
 * arrive.
 */
package com.dornemex.eas.mobile.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornemex.bos.Context;
import com.dornemex.bos.message.client.BizInterfaceFactory;
import com.dornemex.bos.message.common.KDMemAttachment;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAttachment;
import com.dornemex.eas.mobile.EmailAddressInfo;
import com.dornemex.eas.mobile.EmailSendMessageInfo;
import com.dornemex.eas.mobile.MimeTypeEnum;
import com.dornemex.eas.mobile.MobileConfigInfo;
import com.dornemex.eas.mobile.MobileMessageAddressInfo;
import com.dornemex.eas.mobile.SendMobileMessageInfo;
import com.dornemex.eas.mobile.msg.MobileConnectException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class KingdeeMobileGatewayProviderTest {
    @Rule
    public OutboxRule outbox = new OutboxRule();
    /**
     * A nanoTime suffix gives each test instance its own AIS, which the SMS test then expects back
     * as the From field.
     */
    final Context ctx = new Context(null, "eas", "kd" + System.nanoTime(), Locale.ENGLISH);
    final KingdeeMobileGatewayProvider provider = new KingdeeMobileGatewayProvider();
    final MobileConfigInfo config = new MobileConfigInfo();
    /**
     * One in-memory attachment shared by the mail calls; its bytes are compared with the file the
     * outbox writes next to the message.
     */
    final KDMessageAttachment[] files = { new KDMemAttachment("plan.txt", "the plan".getBytes(StandardCharsets.UTF_8)) };

    @After
    public void newGateway() {
        System.clearProperty("host.mail.oldGateway");
    }

    /**
     * Builds a mail with two To addresses joined by ';', an empty content and HTML long content;
     * the old-gateway test expects the long content as the body.
     */
    static EmailSendMessageInfo mail() {
        EmailSendMessageInfo info = new EmailSendMessageInfo();
        EmailAddressInfo address = new EmailAddressInfo();
        address.setTo("ann@example.org;bob@example.org");
        address.setCc("cc@example.org");
        address.setBcc("boss@example.org");
        info.setAddress(address);
        info.setTitle("Leave request");
        info.setContent("");
        info.setLongContent("<p>long</p>");
        info.setMimeType(MimeTypeEnum.HTML);
        return info;
    }

    @Test
    public void smsAndMailGoThroughTheMessageClient() throws Exception {
        SendMobileMessageInfo sms = new SendMobileMessageInfo();
        MobileMessageAddressInfo address = new MobileMessageAddressInfo();
        address.setReceiveMobileNumber("13900000002");
        sms.setAddress(address);
        sms.put("msgID", "7");
        sms.setContent("Approve leave?");
        assertTrue(provider.sendMessage(sms, config, ctx));
        // only() fails unless exactly one sms file exists and deletes it, so the next SMS send can
        // be checked with only() again.
        Map<String, String> sent = outbox.only("sms");
        assertEquals("13900000002", sent.get("To"));
        assertEquals("7", sent.get("Id"));
        // The sender field carries the context's AIS rather than a phone number.
        assertEquals(ctx.getAIS(), sent.get("From"));
        assertEquals("Approve leave?", sent.get("body"));

        assertTrue(provider.sendMessage("hello", "13800000001", config, ctx));
        assertEquals("13800000001", outbox.only("sms").get("To"));

        // A body made only of spaces is expected to reach the outbox file as the empty string.
        assertTrue(provider.sendMail(ctx, "Plan", "  ", MimeTypeEnum.TEXT, "ann@example.org", null, "cc@example.org", files));
        sent = outbox.only("mail");
        assertEquals("", sent.get("body"));
        assertEquals("cc@example.org", sent.get("Cc"));
        assertArrayEquals(files[0].getData(), outbox.attachment(sent));
    }

    @Test
    public void oldGatewaySwitchSendsThroughMailUtil() throws Exception {
        System.setProperty("host.mail.oldGateway", "true");
        assertTrue(provider.sendMail(mail(), ctx));
        Map<String, String> sent = outbox.only("mail");
        // With the switch on, the sender is a fixed workflow address and the empty content is
        // replaced by the long content; this mail carries no files, so no Attachment field is
        // written.
        assertEquals("workflow@localhost", sent.get("From"));
        assertEquals("<p>long</p>", sent.get("body"));
        assertNull(sent.get("Attachment"));

        assertTrue(provider.sendMail(ctx, "Plan", "see the plan", MimeTypeEnum.TEXT, "ann@example.org", null, null, files));
        assertArrayEquals(files[0].getData(), outbox.attachment(outbox.only("mail")));

        EmailSendMessageInfo noAddress = mail();
        noAddress.setAddress(null);
        // A missing address object and a null To list both make the old-gateway path return false,
        // while without the switch the same null To throws, as nullReceiverIsRefused shows.
        assertFalse(provider.sendMail(noAddress, ctx));
        assertFalse(provider.sendMail(ctx, "Plan", "x", MimeTypeEnum.TEXT, null, null, null, null));
    }

    @Test
    public void nullReceiverIsRefused() throws Exception {
        try {
            provider.sendMessage("hello", null, config, ctx);
            fail();
        } catch (MobileConnectException e) {
            assertEquals(MobileConnectException.USER_NOT_LOIGN, e.getMessage());
        }
        try {
            provider.sendMail(ctx, "Plan", "x", MimeTypeEnum.TEXT, null, null, null, null);
            fail();
        } catch (MobileConnectException e) {
            assertEquals(MobileConnectException.USER_NOT_LOIGN_EMAIL, e.getMessage());
        }
        // Neither refused send may leave any file in the outbox.
        assertEquals(0, outbox.dir.list().length);
    }

    @Test
    public void connectionMonitorsListenersAndBalance() throws Exception {
        final List<Object> events = new ArrayList<Object>();
        // Monitors add the connection state as a Boolean and listeners add each received message,
        // all to one list so their relative order can be checked.
        provider.addConnectMonitor(connected -> events.add(connected));
        provider.addMsgListener(msg -> events.add(msg));
        config.setHost("127.0.0.1");
        // Port 0 takes a free port, and the server only has to accept the TCP connect: accept() is
        // never called and nothing is read.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            config.setPort(String.valueOf(server.getLocalPort()));
            assertTrue(provider.testConnection(config));
            assertTrue(provider.isConnected());
            provider.disConnect();
            assertFalse(provider.isConnected());
            assertTrue(provider.connect("127.0.0.1", server.getLocalPort(), "admin", "pw"));
            provider.disConnect();
        }
        // Each of testConnection, connect and the two disConnect calls fired exactly one monitor
        // event, in that order.
        assertEquals("[true, false, true, false]", events.toString());
        // Once the server socket is closed, the same config no longer connects.
        assertFalse(provider.testConnection(config));
        // The provider does not catch a non-numeric port; parsing it throws NumberFormatException
        // to the caller.
        config.setPort("gateway");
        try {
            provider.testConnection(config);
            fail();
        } catch (NumberFormatException expected) {
        }

        events.clear();
        KDMessage incoming = new KDMessage();
        // A message delivered through the factory singleton reaches the listener registered above.
        BizInterfaceFactory.getInstance().deliver(incoming);
        assertSame(incoming, events.get(0));
        assertEquals("This message gateway does not report a balance.", provider.displayBalance(config));
    }
}
