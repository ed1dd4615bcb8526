/*
 * Checks AppMsgUtil's lookups from addresses to users, persons and locales, and its queueing of
 * workflow messages into SMS rows (T_MO_SENDMOMSG joined to T_MO_MOMSGADDRESS) and e-mail records.
 * Each test gets a fresh context whose AIS selects its own database through HostDb, and people()
 * seeds that database. It holds Ann with an active and a locked user, Bob, an admin user without a
 * person, and one org unit. The queueing tests then add the system channel mask and per-user
 * settings, call sendBOSMessage and read back what was written.
 */
package com.dornemex.eas.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAddress;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.service.message.jms.TextMessage;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.mobile.EmailSendMessageCollection;
import com.dornemex.eas.mobile.EmailSendMessageFactory;
import com.dornemex.eas.mobile.EmailSendMessageInfo;
import com.dornemex.eas.mobile.MimeTypeEnum;
import com.dornemex.eas.mobile.PriorityEnum;
import com.dornemex.host.HostDb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class AppMsgUtilQueueTest {
    /**
     * Each kind of row (persons, users, org unit) gets ids of its own BOSUuid type; JUnit rebuilds
     * these fields for every test instance, so ids never repeat across tests.
     */
    final String p1 = BOSUuid.create("80A1B2C3").toString(), p2 = BOSUuid.create("80A1B2C3").toString();
    final String u1 = BOSUuid.create("13B7DE7F").toString(), u1b = BOSUuid.create("13B7DE7F").toString();
    final String u2 = BOSUuid.create("13B7DE7F").toString(), u3 = BOSUuid.create("13B7DE7F").toString();
    final String org = BOSUuid.create("CCE7AED4").toString();
    Context ctx;

    /**
     * Binds the arguments in order starting at parameter 1; the connection comes from the
     * context's AIS, so every call writes to this test's database.
     */
    void exec(String sql, Object... args) throws Exception {
        try (Connection c = HostDb.getConnection(ctx.getAIS()); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    @Before
    public void people() throws Exception {
        // The context's user is u2 (Bob), which getCurrentUserInfo returns below.
        ctx = new Context(new ObjectUuidPK(u2), "eas", "msg" + System.nanoTime(), Locale.ENGLISH);
        exec("insert into T_BD_PERSON (FID, FNAME, FCELL, FEMAIL) values (?, 'Ann', '13800000001', 'Ann@Example.org'), (?, 'Bob', '13900000002', 'bob@example.org')", p1, p2);
        // Ann (p1) has two users: u1, created earlier and unlocked, and u1b, created later and
        // locked (FISLOCKED 1).
        exec("insert into T_PM_USER (FID, FNUMBER, FPERSONID, FCREATETIME, FISLOCKED) values (?, 'u1', ?, ?, 0), (?, 'u1b', ?, ?, 1), (?, 'u2', ?, ?, 0)",
                u1, p1, Timestamp.valueOf("2020-01-01 00:00:00"), u1b, p1, Timestamp.valueOf("2021-01-01 00:00:00"), u2, p2, Timestamp.valueOf("2020-01-01 00:00:00"));
        // The admin user u3 has no person; its cell number and e-mail sit on the user row itself.
        exec("insert into T_PM_USER (FID, FNUMBER, FCELL, FEMAIL) values (?, 'admin', '13700000003', 'admin@example.org')", u3);
        // Maps Ann's person explicitly to the locked user u1b.
        exec("insert into T_MO_RECEIVEUSER values (?, ?)", p1, u1b);
        // u1 and u2 get T_MOBILE_USER rows with values 0 and 2; u3 gets none.
        exec("insert into T_MOBILE_USER values (?, 0), (?, 2)", u1, u2);
        exec("insert into T_ORG_BASEUNIT values (?, 'Sales', 'CU-1')", org);
    }

    /**
     * portal() in AppMsgUtilTest sets the host.config property, and clearing it here keeps it from
     * reaching later test classes.
     */
    @AfterClass
    public static void dropConfig() {
        AppMsgUtilTest.dropConfig();
    }

    @Test
    public void usersAndLocalesByAddress() throws Exception {
        // E-mail lookup trims and ignores case, and returns the mapped u1b even though that user
        // is locked.
        assertEquals(u1b, AppMsgUtil.getUserIdByEmail(ctx, " ann@example.ORG "));
        assertEquals(u2, AppMsgUtil.getUserIdByEmail(ctx, "bob@example.org"));
        assertNull(AppMsgUtil.getUserIdByEmail(ctx, "nobody@example.org"));
        // the mapped user is locked: the earliest active user of the person
        assertEquals(u1, AppMsgUtil.getUserIdByMobileNumber(ctx, "13800000001"));
        // Mobile lookup does not trim, so a leading space finds no user.
        assertNull(AppMsgUtil.getUserIdByMobileNumber(ctx, " 13800000001"));
        // The address channel picks the lookup: mp:sms goes by cell number and mp:mail by e-mail,
        // while other channels and a null address give null.
        assertEquals(u2, AppMsgUtil.getUserIdByAddress(ctx, new KDMessageAddress("mp:sms", "13900000002")));
        assertEquals(u1b, AppMsgUtil.getUserIdByAddress(ctx, new KDMessageAddress("mp:mail", "Ann@Example.org")));
        assertNull(AppMsgUtil.getUserIdByAddress(ctx, new KDMessageAddress("mp:im", "ann")));
        assertNull(AppMsgUtil.getUserIdByAddress(ctx, null));

        // u3, which has no T_MOBILE_USER row, gets L2, the same locale a null context yields.
        assertEquals(new Locale("L1"), AppMsgUtil.getLocalByUserID(u1, ctx));
        assertEquals(new Locale("L2"), AppMsgUtil.getLocalByUserID(u3, ctx));
        assertEquals(new Locale("L2"), AppMsgUtil.getLocalByUserID(u1, null));
        // Unlike the user lookup, the e-mail locale lookup is case-sensitive: only the stored
        // spelling finds Ann and L1, and the lower-case one falls to L2.
        assertEquals(new Locale("L1"), AppMsgUtil.getLocalByEMail("Ann@Example.org", ctx));
        assertEquals(new Locale("L2"), AppMsgUtil.getLocalByEMail("ann@example.org", ctx));
        assertEquals(new Locale("L3"), AppMsgUtil.getLocalByMobile("13900000002", ctx));
        assertEquals(new Locale("L2"), AppMsgUtil.getLocalByAddress(null, ctx));

        KDMessage msg = new KDMessage();
        msg.setSender(new KDMessageAddress("mp:sms", "13900000002"));
        msg.setReceivers(new KDMessageAddress[] { new KDMessageAddress("mp:mail", "Ann@Example.org"),
                new KDMessageAddress("mp:sms", "13900000002"), new KDMessageAddress("mp:im", "ann"),
                new KDMessageAddress("mp:sms", "100") });
        // Receivers are grouped into address arrays by locale: Ann's mail under L1, Bob's SMS
        // under L3, and both the mp:im address and the unknown number 100 under L2.
        Map byLocale = AppMsgUtil.getReceiverLocaleFromMobileMessage(msg, ctx);
        assertEquals(1, ((KDMessageAddress[]) byLocale.get("L1")).length);
        assertEquals(2, ((KDMessageAddress[]) byLocale.get("L2")).length);
        assertEquals("13900000002", ((KDMessageAddress[]) byLocale.get("L3"))[0].getDetail());
        // The sender's locale comes from Bob's cell number, which gives L3.
        assertEquals(new Locale("L3"), AppMsgUtil.getSenderLocaleFromMobileMessage(msg, ctx));
    }

    @Test
    public void personsCurrentUserAndGatewayIds() throws Exception {
        assertEquals("13800000001", AppMsgUtil.getPersonByUserId(ctx, u1).getCell());
        // For u3, which has no person, getPersonByUserId still returns a person carrying the user
        // row's own e-mail, whereas getPersonByUser returns null for the same user below.
        assertEquals("admin@example.org", AppMsgUtil.getPersonByUserId(ctx, u3).getEmail());
        // An empty user id yields null.
        assertNull(AppMsgUtil.getPersonByUserId(ctx, ""));
        assertEquals("Bob", AppMsgUtil.getPersonByUser(ctx, UserFactory.getLocalInstance(ctx).getUserInfo(new ObjectUuidPK(u2))).getName());
        assertNull(AppMsgUtil.getPersonByUser(ctx, UserFactory.getLocalInstance(ctx).getUserInfo(new ObjectUuidPK(u3))));
        assertEquals("u2", AppMsgUtil.getCurrentUserInfo(ctx).getNumber());

        // With no rows in T_MO_SENDMOMSG there is no gateway id to return.
        assertNull(AppMsgUtil.getMaxMsgIdInGateway(ctx));
        // Five rows: rows 1 and 5 share gateway id g1, row 3 is not revertible and row 4 is not
        // sent.
        String sql = "insert into T_MO_SENDMOMSG (FID, FMSGID, FMSGIDINGATEWAY, FREVERTIBLE, FSENT, FCREATETIME) values (?, ?, ?, ?, ?, ?)";
        exec(sql, "1", "m1", "g1", 1, 1, Timestamp.valueOf("2024-01-01 10:00:00"));
        exec(sql, "2", "m2", "g2", 1, 1, Timestamp.valueOf("2024-01-02 10:00:00"));
        exec(sql, "3", "m3", "g3", 0, 1, Timestamp.valueOf("2024-01-03 10:00:00"));
        exec(sql, "4", "m4", "g4", 1, 0, Timestamp.valueOf("2024-01-04 10:00:00"));
        exec(sql, "5", "m5", "g1", 1, 1, Timestamp.valueOf("2024-01-01 11:00:00"));
        // g3 and g4 are newer than g2 but are skipped, row 3 because it is not revertible and row
        // 4 because it is unsent, which leaves g2.
        assertEquals("g2", AppMsgUtil.getMaxMsgIdInGateway(ctx));
        // Two sent rows carry g1 and m5 is returned rather than m1; the only g4 row is unsent, so
        // it yields null.
        assertEquals("m5", AppMsgUtil.getMsgId4ReceiveMsg(ctx, "g1"));
        assertNull(AppMsgUtil.getMsgId4ReceiveMsg(ctx, "g4"));
    }

    /**
     * Builds a workflow text message with receivers as ';'-joined user ids, a localized title and
     * body, a type and priority, both channel flags in different letter cases, and two source ids,
     * of which only the first becomes the SMS assignment id.
     */
    TextMessage message(String receivers, int type, int priority, String body) {
        TextMessage msg = new TextMessage();
        msg.setStringHeader("receiver", receivers);
        msg.setLocaleStringHeader("title", "Leave request", ctx.getLocale());
        msg.setLocaleStringHeader("body", body, ctx.getLocale());
        msg.setIntHeader("type", type);
        msg.setIntHeader("priority", priority);
        msg.setStringHeader("isSendEmail", "true");
        msg.setStringHeader("isSendMobile", "TRUE");
        msg.setStringHeader("sourceID", "assign-1;assign-2");
        return msg;
    }

    /**
     * Result maps use lower-case column names, and ordering by receiving number puts the admin's
     * 137 number before Ann's 138 number.
     */
    List sms() throws Exception {
        return SQL.executeQuery(ctx, "select m.FTITLE, m.FCONTENT, m.FASSIGNID, m.FREVERTIBLE, m.FPRIORITY, m.FCU, a.FRECEIVEMOBILENUMBER,"
                + " a.FRECEIVECELLNUMBERTYPE, a.FRECEIVEBIZUSER from T_MO_SENDMOMSG m join T_MO_MOMSGADDRESS a on a.FID = m.FADDRESS order by a.FRECEIVEMOBILENUMBER");
    }

    EmailSendMessageCollection mails() throws Exception {
        return EmailSendMessageFactory.getLocalInstance(ctx).getEmailSendMessageCollection("order by title");
    }

    @Test
    public void queuesMailAndSmsPerChannelsAndUserSettings() throws Exception {
        // Sets channel mask 5 for the whole system and gives u2 its own settings of 1 and 7.
        exec("insert into T_MO_MOBILECONFIG (FID, FCHANNELS) values ('c', 5)");
        exec("insert into T_MO_USERMSGCONFIG values (?, 1, 7)", u2);
        // Cid has an e-mail address and no cell number: a mail and no SMS.
        String p3 = BOSUuid.create("80A1B2C3").toString(), u4 = BOSUuid.create("13B7DE7F").toString();
        exec("insert into T_BD_PERSON (FID, FNAME, FEMAIL) values (?, 'Cid', 'cid@example.org')", p3);
        exec("insert into T_PM_USER (FID, FNUMBER, FPERSONID) values (?, 'u4', ?)", u4, p3);
        // A 2000-character body of x, used to show that content is stored whole in both SMS and
        // mail.
        String body = new String(new char[2000]).replace('\0', 'x');
        TextMessage msg = message(u1 + ";" + u2 + ";" + u3 + ";" + u4, 0, 10, body);
        msg.setStringHeader("orgId", org);
        AppMsgUtil.sendBOSMessage(ctx, msg);

        List sms = sms();
        // Only two SMS rows exist, for the admin (u3) and for Ann (u1): Bob, who has his own
        // settings row, gets mail but no SMS, and Cid has no cell number.
        assertEquals(2, sms.size());
        Map first = (Map) sms.get(0);
        assertEquals("13700000003", first.get("freceivemobilenumber"));
        assertEquals(u3, first.get("freceivebizuser"));
        // The admin's number came from the user row and is stored with cell number type 1; FCU is
        // the number of the org unit named by the orgId header, and type 0 leaves the row not
        // revertible.
        assertEquals(1, first.get("freceivecellnumbertype"));
        assertEquals("CU-1", first.get("fcu"));
        assertEquals(10, first.get("fpriority"));
        assertEquals(0, first.get("frevertible"));
        assertEquals("assign-1", first.get("fassignid"));
        assertEquals(body, first.get("fcontent"));
        assertEquals("13800000001", ((Map) sms.get(1)).get("freceivemobilenumber"));

        // Every receiver, Cid included, gets one mail with the whole body in content, no long
        // content and the HTML mime type.
        EmailSendMessageCollection mails = mails();
        Set<String> to = new TreeSet<String>();
        for (int i = 0; i < mails.size(); i++) {
            to.add(mails.get(i).getAddress().getTo());
            assertEquals(body, mails.get(i).getContent());
            assertNull(mails.get(i).getLongContent());
            assertEquals(MimeTypeEnum.HTML, mails.get(i).getMimeType());
        }
        // TreeSet sorts upper case first, so Ann's address, stored with capitals on the person
        // row, comes before admin.
        assertEquals("[Ann@Example.org, admin@example.org, bob@example.org, cid@example.org]", to.toString());
    }

    @Test
    public void taskMessageCarriesReplyHintsAndLongContent() throws Exception {
        // Sets channel mask 7 and u2 settings 0 and 5, stores the shared decision string for
        // assign-1 (the first source id) and turns e-mail audit off in the portal config.
        exec("insert into T_MO_MOBILECONFIG (FID, FCHANNELS) values ('c', 7)");
        exec("insert into T_MO_USERMSGCONFIG values (?, 0, 5)", u2);
        exec("insert into T_WFR_ASSIGNDECISION values ('assign-1', ?)", AppMsgUtilTest.DECISIONS);
        AppMsgUtilTest.portal("isAllowEMailAudit='false'");
        String body = new String(new char[2100]).replace('\0', 'x');
        // Type 10 with priority 20 and a 2100-character body.
        AppMsgUtil.sendBOSMessage(ctx, message(u2, 10, 20, body));

        // The SMS reply hint is a fixed prefix followed by constructMessage's numbered decisions,
        // and it is appended to both the title and the content.
        String hint = "，直接回复数字：" + AppMsgUtil.constructMessage(AppMsgUtilTest.DECISIONS);
        Map sms = (Map) sms().get(0);
        assertEquals("Leave request" + hint, sms.get("ftitle"));
        assertEquals(body + hint, sms.get("fcontent"));
        assertEquals(20, sms.get("fpriority"));
        assertEquals(1, sms.get("frevertible"));
        // The mail leaves content empty and carries the body as long content without the hint;
        // priority 20 maps to HIGHT, and the mail is not revertible although the SMS row is.
        EmailSendMessageInfo mail = mails().get(0);
        assertNull(mail.getContent());
        assertEquals("the mail carries no SMS reply hint", body, mail.getLongContent());
        assertEquals(PriorityEnum.HIGHT, mail.getPriority());
        assertFalse(mail.isRevertible());
        assertEquals("bob@example.org", mail.getAddress().getTo());
    }

    @Test
    public void workflowHeadersGateTheChannels() throws Exception {
        exec("insert into T_MO_MOBILECONFIG (FID, FCHANNELS) values ('c', 5)");
        TextMessage msg = message(u1, 10, 10, "short");
        // A null isSendEmail header suppresses the mail, while isSendMobile still lets the SMS
        // through.
        msg.setStringHeader("isSendEmail", null);
        AppMsgUtil.sendBOSMessage(ctx, msg);
        assertEquals(0, mails().size());
        Map sms = (Map) sms().get(0);
        // There is no T_WFR_ASSIGNDECISION row for this assignment, so the hint falls back to a
        // fixed two-choice text.
        assertEquals("short，直接回复数字：1:同意;2:不同意", sms.get("fcontent"));

        // After the queue is cleared, mask 8 turns both channels off and nothing is queued for u1.
        exec("delete from T_MO_SENDMOMSG");
        exec("update T_MO_MOBILECONFIG set FCHANNELS = 8");
        AppMsgUtil.sendBOSMessage(ctx, message(u1, 0, 10, "short"));
        assertEquals(0, sms().size() + mails().size());
    }
}
