/*
 * Exercises ExampleGatewayProvider: sending SMS and mail, turning reply files into
 * received-message rows, and sending notices for unknown senders. OutboxRule supplies a directory
 * per test. Sent messages are read from it as maps of header names plus "body", and replies are
 * dropped under its "replies" folder. queue() first stores each outgoing SMS through
 * DefaultSendMoMsgDao, giving it the message ID and key that the replies and assertions refer to.
 */
package com.dornemex.eas.mobile.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.Context;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAddress;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.eas.mobile.MobileConfigInfo;
import com.dornemex.eas.mobile.MobileMessageAddressInfo;
import com.dornemex.eas.mobile.SendMobileMessageCollection;
import com.dornemex.eas.mobile.SendMobileMessageInfo;
import com.dornemex.eas.mobile.dao.DefaultSendMoMsgDao;
import com.dornemex.host.ExampleGatewayProvider;
import com.dornemex.host.HostDb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class AbastractMobileGatewayProviderTest {
    @Rule
    public OutboxRule outbox = new OutboxRule();
    /**
     * nanoTime gives each test instance its own data center.
     */
    final Context ctx = new Context(null, "eas", "vendor" + System.nanoTime(), Locale.ENGLISH);
    final MobileConfigInfo config = new MobileConfigInfo();
    final ExampleGatewayProvider provider = new ExampleGatewayProvider();

    /**
     * The revertible and handcraft flags set here decide how a reply to this message is classified
     * in repliesAreHandedOn.
     */
    SendMobileMessageInfo queue(String title, boolean revertible, boolean handcraft) throws Exception {
        SendMobileMessageInfo sms = new SendMobileMessageInfo();
        MobileMessageAddressInfo address = new MobileMessageAddressInfo();
        address.setReceiveMobileNumber("13900000002");
        sms.setAddress(address);
        sms.setTitle(title);
        sms.setContent(title + " text");
        sms.setRevertible(revertible);
        sms.setSendHandcraft(handcraft);
        SendMobileMessageCollection one = new SendMobileMessageCollection();
        one.add(sms);
        DefaultSendMoMsgDao.addNew(ctx, one);
        return sms;
    }

    void reply(String from, String gatewayId, String text) throws Exception {
        // mkdirs does nothing if the folder already exists, so several replies can be written in a
        // row.
        File dir = new File(outbox.dir, "replies");
        dir.mkdirs();
        // Each reply file has From and Gateway-Id headers, a blank line and the text; the file
        // name joins the gateway ID and sender so that every reply gets its own file.
        Files.write(new File(dir, gatewayId + "-" + from + ".txt").toPath(),
                ("From: " + from + "\nGateway-Id: " + gatewayId + "\n\n" + text).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void smsGoesOutWithItsGatewayId() throws Exception {
        SendMobileMessageInfo sms = queue("Approve", true, false);
        assertTrue(provider.sendMessage(sms, config, ctx));
        Map<String, String> sent = outbox.only("vendor-sms");
        assertEquals("13900000002", sent.get("To"));
        assertEquals(sms.getMsgID(), sent.get("Gateway-Id"));
        assertEquals("true", sent.get("Revertible"));
        assertEquals("Approve text", sent.get("body"));

        // A bare text send has no stored message behind it, so it carries no gateway ID and goes
        // out not revertible.
        assertTrue(provider.sendMessage("hello", "13800000001", config, ctx));
        sent = outbox.only("vendor-sms");
        assertNull(sent.get("Gateway-Id"));
        assertEquals("false", sent.get("Revertible"));
    }

    @Test
    public void aMailWithoutAddressIsNotSent() throws Exception {
        // An empty mail has no address and must be refused with false.
        assertFalse(provider.sendMail(new com.dornemex.eas.mobile.EmailSendMessageInfo(), ctx));
    }

    @Test
    public void repliesAreHandedOn() throws Exception {
        String person = BOSUuid.create("80A1B2C3").toString(), user = BOSUuid.create("13B7DE7F").toString();
        // A person with cell 13900000002 and a user linked to that person let replies from that
        // number resolve to the user.
        try (Connection c = HostDb.getConnection(ctx.getAIS())) {
            c.createStatement().execute("insert into T_BD_PERSON (FID, FCELL) values ('" + person + "', '13900000002')");
            c.createStatement().execute("insert into T_PM_USER (FID, FPERSONID) values ('" + user + "', '" + person + "')");
        }
        SendMobileMessageInfo handcraft = queue("for.hander", true, true);
        SendMobileMessageInfo task = queue("Approve", true, false);
        SendMobileMessageInfo notice = queue("Notice", false, false);
        reply("13900000002", handcraft.getMsgID(), "thanks");
        reply("13900000002", task.getMsgID(), "1");
        reply("13900000002", notice.getMsgID(), "late");
        // This number matches no person, and gateway ID 9 belongs to no queued message.
        reply("13500000000", "9", "who am I");
        provider.receiveMessage(config, ctx);
        // Receiving a second time must not store the same replies again; the row count below stays
        // at 3.
        provider.receiveMessage(config, ctx);

        // Ordered by content: "1" sorts before "late", which sorts before "thanks", and the
        // unknown sender's text is not stored.
        List rows = SQL.executeQuery(ctx, "select FKIND, FSENDER, FRECEIVEBIZUSER, FCONTENT, FRELATIVEID, FBIZNAME, FPARENTMSG"
                + " from T_MO_RECEIVEMOMSG order by FCONTENT");
        assertEquals(3, rows.size());
        Map reply = (Map) rows.get(0);
        // A reply to a revertible, non-handcraft message becomes a "reply" tied to that message's
        // gateway ID and key.
        assertEquals("reply", reply.get("fkind"));
        assertEquals(user, reply.get("freceivebizuser"));
        assertEquals(task.getMsgID(), reply.get("frelativeid"));
        assertEquals(task.getId().toString(), reply.get("fparentmsg"));
        Map late = (Map) rows.get(1);
        // A reply to a non-revertible notice is kept as a plain message under the "default"
        // business name, with no links.
        assertEquals("message", late.get("fkind"));
        assertEquals("default", late.get("fbizname"));
        assertNull(late.get("frelativeid"));
        assertNull(late.get("fparentmsg"));
        Map thanks = (Map) rows.get(2);
        // A reply to a handcraft message keeps the sender's number and its parent link.
        assertEquals("handcraft", thanks.get("fkind"));
        assertEquals("13900000002", thanks.get("fsender"));
        assertEquals(handcraft.getId().toString(), thanks.get("fparentmsg"));

        // The unknown sender is answered with a notice whose subject and body are the same text.
        Map<String, String> unknown = outbox.only("vendor-notice");
        assertEquals("The mobile number 13500000000 belongs to no user of the system, so the message was not handled.", unknown.get("Subject"));
        assertEquals(unknown.get("Subject"), unknown.get("body"));
        assertEquals("13500000000", unknown.get("To"));
    }

    @Test
    public void unknownSenderNoticeNamesTheChannel() throws Exception {
        KDMessage msg = new KDMessage();
        msg.setId("m7");
        msg.setSender(new KDMessageAddress("mp:mail", "x@example.org"));
        provider.actionForUnPass(msg, ctx);
        Map<String, String> notice = outbox.only("vendor-notice");
        assertEquals("The e-mail address x@example.org belongs to no user of the system, so the message was not handled.", notice.get("Subject"));
        assertEquals(msg.getId(), notice.get("Relative-Id"));
        // The "fax" channel is unknown, so the notice no longer names an address.
        msg.setSender(new KDMessageAddress("fax", "123"));
        provider.actionForUnPass(msg, ctx);
        assertEquals("The message came through an unknown channel and was not handled.", outbox.only("vendor-notice").get("Subject"));
    }
}
