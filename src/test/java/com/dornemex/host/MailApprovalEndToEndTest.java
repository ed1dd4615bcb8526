/*
 * Runs mail approval end to end against a local Graph server fed from folders on disk. The engine
 * queues one approval mail per submitted bill, and the test builds Graph-style JSON replies from
 * each mail's mailto links and writes them into the approver's inbox. A MicroSoftGraphWorker
 * thread then reads them and completes the tasks. System properties point the login and Graph URLs
 * at the server and, in the last part, the outbox at a temp folder, while the AIS database holds
 * mail config, queued mails and approval records.
 */
package com.dornemex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.util.encryptalgorithm.DesCrypto;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.extscheme.mailApprove.microsoft.MicroSoftGraphWorker;
import com.dornemex.bos.workflow.metas.MailApproveState;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.eas.mobile.EmailSendMessageCollection;
import com.dornemex.eas.mobile.EmailSendMessageFactory;
import com.dornemex.eas.mobile.EmailSendMessageInfo;
import com.dornemex.eas.mobile.framework.KingdeeMobileGatewayProvider;
import com.dornemex.host.graph.GraphServer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;

/** Issues 7 and 8: approval mails queued by the engine, replies read from the Graph mailbox, a mail sent by both gateways. */
public class MailApprovalEndToEndTest {
    /**
     * TYPE names the bill's object type, FUNC the submit function the process is bound to, and
     * START the initial last receive time; every reply is dated after START.
     */
    static final String TYPE = "6D3E5F22", FUNC = "com.test.PayEditUIFunction", START = "2024-05-01T00:00:00Z";
    /**
     * Single quotes are swapped for double quotes before the page is stored, and the title
     * expression 1+1 is expected to render as Pay 2.
     */
    static final String PAGE = "{'modelStyle':'DIV','language':'l1','divIdList':['titleArea','approveBtnArea'],"
            + "'mailTitleArea':{'titleName':'Pay <%1+1%>'},'mailApproveUrlArea':{'sysApproveName':'Open'},'mailBtnArea':{'btnList':["
            + "{'btnName':'Agree','approveResult':true,'btnHandlerOpinion':'1','btnHandlerContent':'Agreed'},"
            + "{'btnName':'Refuse','approveResult':false,'btnHandlerOpinion':'2','btnHandlerContent':'Refused'}]}}";
    /**
     * A nanoTime-based AIS gives the test its own database and its own mailbox address.
     */
    final String ais = "e2e" + System.nanoTime();
    final Context ctx = new Context(new ObjectUuidPK(BOSUuid.create("13B7DE7F").toString()), "eas", ais, Locale.ENGLISH);

    @SuppressWarnings("unchecked")
    List<Map> sql(String sql, Object... args) throws Exception {
        int[] types = new int[args.length];
        Arrays.fill(types, Types.VARCHAR);
        if (!sql.startsWith("select")) {
            SQL.executeUpdate(ctx, sql, types, args);
            return null;
        }
        return SQL.executeQuery(ctx, sql, types, args);
    }

    String user(String name) throws Exception {
        String person = BOSUuid.create("80A4E6C6").toString(), id = BOSUuid.create("13B7DE7F").toString();
        sql("insert into T_BD_PERSON (FID, FNAME, FEMAIL) values (?,?,?)", person, name, name + "@example.org");
        sql("insert into T_PM_USER (FID, FNAME, FPERSONID) values (?,?,?)", id, name, person);
        return id;
    }

    /** The reply to the mail's link of the result: the opinion above the link's body lines. */
    static void reply(File inbox, String id, String time, EmailSendMessageInfo mail, String result, String opinionHtml,
            String... files) throws Exception {
        String mailto = null;
        // Of the mail's mailto links, the last one whose decoded href contains the result followed
        // by :[[NID]]: is kept.
        for (Element a : Jsoup.parse(mail.getLongContent()).select("a[href^=mailto:]")) {
            String href = URLDecoder.decode(a.attr("href"), "UTF-8");
            mailto = href.contains(result + ":[[NID]]:") ? href : mailto;
        }
        StringBuilder html = new StringBuilder("<html><body><div>").append(opinionHtml).append("</div>");
        // The text after &body= is split on CRLF, and each line becomes its own div below the
        // opinion.
        for (String line : mailto.substring(mailto.indexOf("&body=") + 6).split("\r\n")) {
            html.append("<div>").append(line).append("</div>");
        }
        JSONArray atts = new JSONArray();
        for (String name : files) {
            // Each named file becomes a text attachment whose Base64 content is "file" followed by
            // its name.
            atts.add(new JSONObject().fluentPut("name", name).fluentPut("contentType", "text/plain")
                    .fluentPut("contentBytes", Base64.getEncoder().encodeToString(("file " + name).getBytes(StandardCharsets.UTF_8))));
        }
        // The subject is the text between subject= and &body= prefixed with RE:, and the sender is
        // the address the mail was queued for.
        JSONObject msg = new JSONObject().fluentPut("id", id).fluentPut("receivedDateTime", time)
                .fluentPut("subject", "RE: " + mailto.substring(mailto.indexOf("subject=") + 8, mailto.indexOf("&body=")))
                .fluentPut("from", new JSONObject().fluentPut("emailAddress", new JSONObject().fluentPut("address", mail.getAddress().getTo())))
                .fluentPut("body", new JSONObject().fluentPut("contentType", "html").fluentPut("content", html.append("</body></html>")))
                .fluentPut("hasAttachments", files.length > 0).fluentPut("attachments", atts);
        // One JSON file per message, named by its id, goes into the inbox folder that GraphServer
        // serves.
        Files.write(new File(inbox, id + ".json").toPath(), msg.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The one mail in the outbox (read and removed), the queued mail. */
    static Map<String, String> sent(File outbox, EmailSendMessageInfo mail) throws Exception {
        // Fails unless exactly one mail file is waiting, and deletes it so that the second
        // gateway's mail can be checked the same way.
        File[] files = outbox.listFiles((d, n) -> n.endsWith("-mail.txt"));
        assertEquals(1, files.length);
        Map<String, String> msg = Outbox.read(files[0]);
        files[0].delete();
        assertEquals("Ann@example.org", msg.get("To"));
        assertEquals("Pay 2", msg.get("Subject"));
        assertEquals(mail.getLongContent(), msg.get("body"));
        return msg;
    }

    @Test(timeout = 60000)
    public void repliesCompleteTheTasksAndAQueuedMailLeavesThroughBothGateways() throws Exception {
        // Separate temp folders hold the served mailboxes and the outbox used in the last part.
        File mailboxes = Files.createTempDirectory("e2e").toFile(), outbox = Files.createTempDirectory("e2e").toFile();
        // The server accepts this app id and secret, which the mail config row below stores
        // encrypted.
        GraphServer server = new GraphServer("app-e2e", "s3cret", mailboxes);
        server.start(0);
        System.setProperty("mailApprove.login.url", server.getBaseUrl());
        System.setProperty("mailApprove.graph.url", server.getBaseUrl());
        WfEngine engine = null;
        try {
            String address = "approve@" + ais + ".example";
            DesCrypto des = new DesCrypto();
            // The secret and the mailbox address are stored encrypted with DesCrypto, and the last
            // receive time starts at START for the worker to advance.
            sql("insert into t_wfr_mailconf (FKEY, FRENTERID, FAPPID, FSECRET, FMAILADDR, FLASTMAILRECEIVETIME, FSYSAPPROVEURL)"
                    + " values ('approve', 'tenant-1', 'app-e2e', ?, ?, ?, 'http://localhost:8080')",
                    des.encrypt(null, "s3cret"), des.encrypt(null, address), START);
            // Channel mask 5, the same mask under which AppMsgUtilQueueTest sees mails queued.
            sql("insert into T_MO_MOBILECONFIG (FID, FCHANNELS) values ('c', 5)");
            String submitter = user("Sam"), approver = user("Ann");
            // One reader of the mailbox: the engine starts none here (license remote), the test starts it as the engine does.
            System.setProperty("host.service.license.remote", "true");
            engine = WfEngine.getEngine(ctx);
            System.clearProperty("host.service.license.remote");

            // Registers a table for TYPE so that the bill ids below map to stored rows.
            sql("create table T_TEST_PAY (FID varchar(44))");
            ORMappingDAO.registerTable(new BOSObjectType(TYPE), "T_TEST_PAY");
            String page = BOSUuid.create("2F1A3B4C").toString();
            // The approval page for process pdE2E, activity approve and language l1, tied to the
            // activity by the mailApprovePage attribute below.
            sql("insert into T_WFR_MAILAPPROVEPAGE (FID, FPROCDEFID, FACTDEFID, FJSONINFO, FLANGUAGE) values (?,'pdE2E','approve',?,'l1')",
                    page, PAGE.replace('\'', '"'));
            ProcessDef def = HostProcesses.twoStep("pdE2E", FUNC, "ActionSubmit", new String[0], approver);
            def.getActivityDef("approve").getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("mailApprovePage", page));
            HostProcesses.deploy(ctx, def);
            String[] bills = {BOSUuid.create(TYPE).toString(), BOSUuid.create(TYPE).toString()}, tasks = new String[2];
            EmailSendMessageInfo[] mails = new EmailSendMessageInfo[2];
            for (int i = 0; i < 2; i++) {
                sql("insert into T_TEST_PAY (FID) values (?)", bills[i]);
                // Submitting creates an approval task for Ann, and each task must queue exactly
                // one mail under its assignment id plus one agent row in state Add_MO_MAIL.
                engine.acceptEvent(new WfBizEvent(BOSUuid.create("WFBIZEVT").toString(), bills[i], FUNC, "ActionSubmit", submitter, null));
                tasks[i] = engine.checkAssignmentInfo(bills[i], approver).getAssignmentId();
                EmailSendMessageCollection queued = EmailSendMessageFactory.getLocalInstance(ctx)
                        .getEmailSendMessageCollection("where assignID = '" + tasks[i] + "'");
                assertEquals(1, queued.size());
                mails[i] = queued.get(0);
                assertEquals("Pay 2", mails[i].getTitle());
                assertEquals(1, sql("select FID from T_WFR_MAILAPPROVEAGENT where FASSIGNID = ? and FSENDMAIL = 'Ann@example.org' and FSTATE = "
                        + MailApproveState.Add_MO_MAIL.getValue(), tasks[i]).size());
            }

            File inbox = new File(mailboxes, address + "/inbox");
            inbox.mkdirs();
            // Ann rejects the first bill with an opinion containing &nbsp; and approves the second
            // with one attached file, one second later.
            reply(inbox, "r1", "2024-05-02T08:00:01Z", mails[0], "Reject", "Too&nbsp;expensive");
            reply(inbox, "r2", "2024-05-02T08:00:02Z", mails[1], "Approve", "Fine", "signed.txt");
            // The worker's run loop, on a thread as the engine starts it, reads the mailbox at once (then sleeps a
            // fixed minute). A round ends by moving the last receive time on.
            new Thread(new MicroSoftGraphWorker(engine.context()), "MicroSoftGraphWorker_" + ais).start();
            String last = START;
            // Polls every 100 ms for up to 300 rounds, about 30 seconds, until the worker moves
            // the last receive time off START.
            for (int i = 0; i < 300 && START.equals(last); i++) {
                Thread.sleep(100);
                last = (String) sql("select FLASTMAILRECEIVETIME from t_wfr_mailconf").get(0).get("flastmailreceivetime");
            }
            // The worker stores a time one second after the newest reply it read, and that reply
            // is dated 08:00:02.
            assertEquals("a second after the last reply", "2024-05-02T08:00:03Z", last);
            // The &nbsp; in the first opinion is expected back as a plain space, and fispass is
            // compared as text.
            String[][] expect = {{"Too expensive", "false"}, {"Fine", "true"}};
            for (int i = 0; i < 2; i++) {
                assertEquals(WfAssignmentState.COMPLETED, engine.getAssignment(tasks[i]).state());
                Map approval = sql("select * from T_BAS_MULTIAPPROVE where FASSIGNMENT = ?", tasks[i]).get(0);
                assertEquals(expect[i][0], approval.get("fopinion_l1"));
                assertEquals(expect[i][1], approval.get("fispass"));
                // Both approvals carry input type 8, and the process's approveResult field matches
                // each reply.
                assertEquals(8, approval.get("finputtype"));
                String proc = engine.getAssignment(tasks[i]).getAssignmentInfo().getProcInstId();
                assertEquals(expect[i][1], String.valueOf(engine.getProcessInst(proc).getProcessContext().getDataFieldValue("approveResult")));
                assertEquals(1, sql("select FID from T_WFR_MAILAPPROVEAGENT where FASSIGNID = ? and FSTATE = "
                        + MailApproveState.DO_MAIL_APPROVE.getValue(), tasks[i]).size());
            }
            // The rejected bill has no attachment, and the approved bill's file is stored under
            // its name without the .txt extension.
            assertEquals(0, sql("select FID from T_BAS_BOATTCHASSO where FBOID = ?", bills[0]).size());
            assertEquals("signed", sql("select t.FNAME from T_BAS_ATTACHMENT t, T_BAS_BOATTCHASSO a where a.FATTACHMENT = t.FID"
                    + " and a.FBOID = ?", bills[1]).get(0).get("fname"));

            // Issue 8: the approved bill's queued mail through the example vendor (with the bill's file) and the message client.
            System.setProperty("host.outbox", outbox.getPath());
            // ExampleGatewayProvider sends the queued mail with the approved bill's file, which
            // lands in the outbox under a name ending in signed.txt with the bytes from the reply.
            assertTrue(new ExampleGatewayProvider().sendMail(mails[1], ctx));
            String file = sent(outbox, mails[1]).get("Attachment");
            assertTrue(file, file.endsWith("signed.txt"));
            assertEquals("file signed.txt", new String(Files.readAllBytes(new File(outbox, file).toPath()), StandardCharsets.UTF_8));
            // The message-client provider sends the same mail without any attachment.
            assertTrue(new KingdeeMobileGatewayProvider().sendMail(mails[1], ctx));
            assertNull(sent(outbox, mails[1]).get("Attachment"));
        } finally {
            // engine is still null if setup failed before getEngine, hence the check.
            if (engine != null) {
                engine.stop();
            }
            server.stop();
            System.clearProperty("mailApprove.login.url");
            System.clearProperty("mailApprove.graph.url");
            System.clearProperty("host.outbox");
        }
    }
}
