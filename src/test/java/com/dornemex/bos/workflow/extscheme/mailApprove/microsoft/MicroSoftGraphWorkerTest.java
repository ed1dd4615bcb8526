/*
 * Runs MicroSoftGraphWorker, the reader of approval replies, against a local Graph server that
 * serves mailbox folders from a temporary directory, and follows each reply to the approval it
 * records. Class setup starts the server with a page size of two and points the login and Graph
 * URLs at it. It also creates the approver and submitter users, a pay bill table and a deployed
 * two-step process. Each test calls configure for a new mailbox, creates agents with agent, writes
 * replies as message files with message and reply, then runs the worker. It checks agent states,
 * T_BAS_MULTIAPPROVE rows, task state and the stored last receive time. The server, database,
 * engine and mailbox counter are shared by all tests.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.util.encryptalgorithm.DesCrypto;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.extscheme.mailApprove.MailBtn;
import com.dornemex.bos.workflow.metas.MailApproveAgentFactory;
import com.dornemex.bos.workflow.metas.MailApproveAgentInfo;
import com.dornemex.bos.workflow.metas.MailApproveState;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.host.HostProcesses;
import com.dornemex.host.graph.GraphServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J17: the reply reader against the Graph stand-in, up to the recorded approval. */
public class MicroSoftGraphWorkerTest {
    private static final String USER = BOSUuid.create("13B7DE7F").toString();
    private static final String BILL = BOSUuid.create("ABCD1234").toString();
    private static final String APPROVER = "approver@mailhost.example";
    private static final String TESTCASE_FILE = "C:\\Users\\sample_user\\Downloads\\approvehtml(1).html";
    private static GraphServer server;
    private static File mailboxes;
    private static Context ctx;
    /**
     * Incremented by configure, so each call gets a new mailbox address within the run.
     */
    private static int mailbox;
    private static WfEngine engine;
    private static final String SUBMITTER = BOSUuid.create("13B7DE7F").toString();
    private static final String PAY = "com.test.app.PayEditUIFunction";

    @BeforeClass
    public static void start() throws Exception {
        // A name unique per run and DB_CLOSE_DELAY=-1 keep the in-memory database alive across
        // connections.
        System.setProperty("host.db.url", "jdbc:h2:mem:graph" + System.nanoTime() + "_{ais};MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        mailboxes = Files.createTempDirectory("mailboxes").toFile();
        // A page size of two makes the worker follow several result pages.
        server = new GraphServer("app-1", "s3cret", mailboxes).setPageSize(2);
        // Port 0 lets the server pick a free port, which getBaseUrl then reports.
        server.start(0);
        System.setProperty("mailApprove.login.url", server.getBaseUrl());
        System.setProperty("mailApprove.graph.url", server.getBaseUrl());
        ctx = new Context(new ObjectUuidPK(USER), "eas", "dc1", Locale.ENGLISH);
        // The approver is the context's user and is named as approver when the process is deployed
        // below.
        SQL.executeUpdate(ctx, "insert into T_PM_USER (FID, FNAME) values (?, ?)", new int[] {Types.VARCHAR, Types.VARCHAR},
                new Object[] {USER, "Approver"});
        // The submitter carries a person id and submits each pay bill.
        SQL.executeUpdate(ctx, "insert into T_PM_USER (FID, FNAME, FPERSONID) values (?, ?, ?)", new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR},
                new Object[] {SUBMITTER, "Submitter", BOSUuid.create("80A4E6C6").toString()});
        SQL.executeUpdate(ctx, "create table T_TEST_PAY (FID varchar(44))", new int[0], new Object[0]);
        // Maps the bill type to the test table, so pay bills can be found by id.
        ORMappingDAO.registerTable(new BOSObjectType("ABCD1234"), "T_TEST_PAY");
        // The test runs the reply reader itself: the engine starts no Graph worker thread.
        System.setProperty("host.service.license.remote", "true");
        engine = WfEngine.getEngine(ctx);
        // The property is cleared right after, so only engine creation sees it.
        System.clearProperty("host.service.license.remote");
        HostProcesses.deploy(ctx, HostProcesses.twoStep("pay", PAY, "ActionSubmit", new String[0], USER));
    }

    @AfterClass
    public static void stop() throws IOException {
        server.stop();
        System.clearProperty("mailApprove.login.url");
        System.clearProperty("mailApprove.graph.url");
        System.clearProperty("host.db.url");
        // Removes the reply file the last test writes.
        Files.deleteIfExists(new File(TESTCASE_FILE).toPath());
    }

    /** A fresh mailbox, configured (secret and address DES-encrypted) to read after 2024-05-01. */
    private static File configure(String secret) throws Exception {
        // The counter gives each call its own address and inbox, so replies written by earlier
        // tests are never read again.
        String address = "approve" + (++mailbox) + "@mailhost.example";
        DesCrypto des = new DesCrypto();
        // Only one configuration row exists at a time; the new one points at the new mailbox.
        SQL.executeUpdate(ctx, "delete from t_wfr_mailconf", new int[0], new Object[0]);
        SQL.executeUpdate(ctx, "insert into t_wfr_mailconf (FKEY, FRENTERID, FAPPID, FSECRET, FMAILADDR, FLASTMAILRECEIVETIME) values ('approve', 'tenant-1', 'app-1', ?, ?, '2024-05-01T00:00:00Z')",
                new int[] {Types.VARCHAR, Types.VARCHAR}, new Object[] {des.encrypt(null, secret), des.encrypt(null, address)});
        File inbox = new File(mailboxes, address + "/inbox");
        // The worker reads its messages from this directory through the local server.
        inbox.mkdirs();
        return inbox;
    }

    /** An agent as EmailApproveHandler stores it after sending, and its approval task (of a new pay bill's process) with the given state. */
    private static String agent(MailApproveState state, int taskState) throws Exception {
        String pay = BOSUuid.create("ABCD1234").toString();
        SQL.executeUpdate(ctx, "insert into T_TEST_PAY (FID) values (?)", new int[] {Types.VARCHAR}, new Object[] {pay});
        // Submitting a new pay bill creates a task for the approver, whose id the agent records.
        engine.acceptEvent(new WfBizEvent(BOSUuid.create("WFBIZEVT").toString(), pay, PAY, "ActionSubmit", SUBMITTER, null));
        MailApproveAgentInfo agent = new MailApproveAgentInfo();
        agent.setAssignid(engine.checkAssignmentInfo(pay, USER).getAssignmentId());
        agent.setUserId(USER);
        agent.setSendmail(APPROVER);
        agent.setState(state);
        String id = MailApproveAgentFactory.getLocalInstance(ctx).addnew(agent).toString();
        // Overwrites the task state after submission, so a test can give the task a state other
        // than the one submission left.
        SQL.executeUpdate(ctx, "update T_WFR_ASSIGN set FSTATE = ? where FASSIGNID = ?", new int[] {Types.INTEGER, Types.VARCHAR},
                new Object[] {taskState, agent.getAssignid()});
        return id;
    }

    private static MailApproveAgentInfo load(String agentId) throws Exception {
        return MailApproveAgentFactory.getLocalInstance(ctx).getValue(new ObjectUuidPK(agentId));
    }

    /** The HTML a mail client sends when the approver clicks a button's link and types the opinion above it. */
    private static String reply(String dc, String agentId, boolean approve, String opinionHtml) throws Exception {
        MailApproveAgentInfo agent = load(agentId);
        // Same prefix order the page builder encrypts: data center, agent, task, bill, user.
        String pre = dc + "&" + agentId + "&" + agent.getAssignid() + "&" + BILL + "&" + USER;
        MailBtn btn = new MailBtn().setApproveResult(approve).setBtnHandlerOpinion(approve ? "1" : "2").setBtnHandlerContent(approve ? "Agreed" : "Refused");
        String mailto = ResponseEmailContent.content("L1", "approve@mailhost.example", "Pay", pre, btn.getHalfNidInfo());
        StringBuilder html = new StringBuilder("<html><body><div>").append(opinionHtml).append("</div>");
        // Takes the mailto body after "&body=", URL-decodes it and puts each CRLF line in its own
        // div, as a mail client shows the quoted body below the typed opinion.
        for (String line : URLDecoder.decode(mailto.substring(mailto.indexOf("&body=") + 6), "UTF-8").split("\r\n")) {
            html.append("<div>").append(line).append("</div>");
        }
        return html.append("</body></html>").toString();
    }

    private static void message(File inbox, String id, String time, String from, String html, String... attachments) throws IOException {
        JSONArray atts = new JSONArray();
        for (String name : attachments) {
            // Each attachment's content is its own name, Base64-encoded in contentBytes.
            atts.add(new JSONObject().fluentPut("name", name).fluentPut("contentType", "text/plain")
                    .fluentPut("contentBytes", Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8))));
        }
        // Subject and read flag are the same for every message; time, sender and body vary per
        // test.
        JSONObject msg = new JSONObject().fluentPut("id", id).fluentPut("subject", "RE: [Approve]Pay").fluentPut("receivedDateTime", time)
                .fluentPut("isRead", false).fluentPut("hasAttachments", attachments.length > 0)
                .fluentPut("from", new JSONObject().fluentPut("emailAddress", new JSONObject().fluentPut("address", from)))
                .fluentPut("body", new JSONObject().fluentPut("contentType", "html").fluentPut("content", html))
                .fluentPut("attachments", atts);
        // The local server serves one JSON file per message from the inbox directory.
        Files.write(new File(inbox, id + ".json").toPath(), msg.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map approval(String agentId) throws Exception {
        List rows = SQL.executeQuery(ctx, "select * from T_BAS_MULTIAPPROVE where FASSIGNMENT = ?", new int[] {Types.VARCHAR},
                new Object[] {load(agentId).getAssignid()});
        // Null when no approval was recorded for the agent's task.
        return rows.isEmpty() ? null : (Map) rows.get(0);
    }

    /** The name, extension, content and creator of the bill's attachments. */
    private static List attachments(String billId) throws Exception {
        return SQL.executeQuery(ctx, "select a.FNAME, a.FSIMPLENAME, a.FFILE, a.FCREATOR from T_BAS_ATTACHMENT a, T_BAS_BOATTCHASSO b where b.FATTACHMENT = a.FID and b.FBOID = ?",
                new int[] {Types.VARCHAR}, new Object[] {billId});
    }

    private static String lastReceiveTime() throws Exception {
        // Column names come back in lower case as map keys.
        return (String) ((Map) SQL.executeQuery(ctx, "select FLASTMAILRECEIVETIME from t_wfr_mailconf").get(0)).get("flastmailreceivetime");
    }

    @Test
    public void repliesAreParsedCheckedAndSubmittedAsTheApprover() throws Exception {
        File inbox = configure("s3cret");
        String approved = agent(MailApproveState.Add_MO_MAIL, 1);
        String otherDc = agent(MailApproveState.Add_MO_MAIL, 1), otherSender = agent(MailApproveState.Add_MO_MAIL, 1);
        String done = agent(MailApproveState.DO_MAIL_APPROVE, 1), cancelled = agent(MailApproveState.Add_MO_MAIL, 2);
        String old = agent(MailApproveState.Add_MO_MAIL, 1);
        // m0 was received before the configured last receive time, so it is not read.
        message(inbox, "m0", "2024-04-30T23:59:59Z", APPROVER, reply("dc1", old, true, "late"));
        // The sender differs from the agent's recorded address only in letter case and is still
        // accepted.
        message(inbox, "m1", "2024-05-01T08:00:01Z", "Approver@Mailhost.example", reply("dc1", approved, true, "Fine&nbsp;by&nbsp;me. Go"));
        message(inbox, "m2", "2024-05-01T08:00:02Z", APPROVER, "<html><body><p>Out of office</p></body></html>");
        // [[NID]] only in a link's attribute: skipped, the later replies are still read
        message(inbox, "m2a", "2024-05-01T08:00:02.5Z", APPROVER, "<html><body><a href=\"mailto:approve@mailhost.example?body=Approve:[[NID]]\">Approve</a></body></html>");
        // dc2 in the token names a data center other than the context's dc1, so this reply is left
        // alone.
        message(inbox, "m3", "2024-05-01T08:00:03Z", APPROVER, reply("dc2", otherDc, true, "ok"));
        // A sender other than the agent's recorded address marks the agent SR_NOT_EQUAL and
        // records that sender.
        message(inbox, "m4", "2024-05-01T08:00:04Z", "someone@else.example", reply("dc1", otherSender, true, "ok"));
        // An agent already in DO_MAIL_APPROVE is not processed again.
        message(inbox, "m5", "2024-05-01T08:00:05Z", APPROVER, reply("dc1", done, true, "again"));
        // The task state written for this agent leads to ASSIGN_CANCELD.
        message(inbox, "m6", "2024-05-01T08:00:06Z", APPROVER, reply("dc1", cancelled, true, "ok"));

        new MicroSoftGraphWorker(ctx).work();

        Map row = approval(approved);
        // Non-breaking spaces became plain spaces, and the text after the sentence moved to a new
        // line.
        assertEquals("Fine by me.\nGo", row.get("fopinion_l1"));
        // The same opinion is stored in both language columns.
        assertEquals(row.get("fopinion_l1"), row.get("fopinion_l3"));
        assertEquals("true", row.get("fispass"));
        assertEquals(1, row.get("fhandleropinion"));
        assertEquals("Agreed", row.get("fhandlercontent"));
        assertEquals(8, row.get("finputtype"));
        assertEquals(USER, row.get("fcreator"));
        MailApproveAgentInfo agent = load(approved);
        assertSame(MailApproveState.DO_MAIL_APPROVE, agent.getState());
        assertEquals("Approver@Mailhost.example", agent.getString("receivermail"));
        // The raw reply HTML is kept on the agent, markers included.
        assertTrue(agent.getString("rawmail").contains("Approve:[[NID]]"));
        // The approval went through the engine and completed the task.
        assertEquals(WfAssignmentState.COMPLETED, engine.getAssignment(agent.getAssignid()).state());
        // Before the last receive time, another data center, already approved: untouched.
        assertSame(MailApproveState.Add_MO_MAIL, load(old).getState());
        assertSame(MailApproveState.Add_MO_MAIL, load(otherDc).getState());
        assertNull(load(done).getString("rawmail"));
        assertSame(MailApproveState.SR_NOT_EQUAL, load(otherSender).getState());
        assertEquals("someone@else.example", load(otherSender).getString("receivermail"));
        assertSame(MailApproveState.ASSIGN_CANCELD, load(cancelled).getState());
        // None of the skipped or refused replies left an approval row.
        for (String id : new String[] {old, otherDc, otherSender, done, cancelled}) {
            assertNull(approval(id));
        }
        // Seven messages on four pages; the next query starts a second after the last one.
        assertEquals("2024-05-01T08:00:07Z", lastReceiveTime());
    }

    @Test
    public void anExpiredTokenIsFetchedAgainAndGraphRefusesOthers() throws Exception {
        File inbox = configure("s3cret");
        String first = agent(MailApproveState.Add_MO_MAIL, 1), second = agent(MailApproveState.Add_MO_MAIL, 1);
        MicroSoftGraphWorker worker = new MicroSoftGraphWorker(ctx);
        // A one-second token lifetime and a 1.5 s pause make the first token expire before the
        // second run. The finally block restores long-lived tokens for the other tests.
        server.setTokenSeconds(1);
        try {
            message(inbox, "a1", "2024-05-02T08:00:00Z", APPROVER, reply("dc1", first, true, "ok"));
            worker.work();
            Thread.sleep(1500);
            message(inbox, "a2", "2024-05-02T09:00:00Z", APPROVER, reply("dc1", second, true, "ok"));
            worker.work();
        } finally {
            server.setTokenSeconds(3600);
        }
        assertSame(MailApproveState.DO_MAIL_APPROVE, load(first).getState());
        assertSame(MailApproveState.DO_MAIL_APPROVE, load(second).getState());
        String url = "https://graph.microsoft.com/v1.0/users/approve1@mailhost.example/mailFolders/inbox/messages";
        for (String auth : new String[] {null, "Bearer forged"}) {
            try {
                // Without a token or with a forged one, the request must fail with HTTP 401;
                // fail() catches a request that succeeds.
                H.GET(url, auth == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("Authorization", auth));
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 401"));
            }
        }
    }

    @Test
    public void aWrongSecretReadsNothing() throws Exception {
        File inbox = configure("wrong");
        String agentId = agent(MailApproveState.Add_MO_MAIL, 1);
        message(inbox, "w1", "2024-05-03T08:00:00Z", APPROVER, reply("dc1", agentId, true, "ok"));
        // With a wrong secret no token is obtained, so no reply is read.
        new MicroSoftGraphWorker(ctx).work();
        assertSame(MailApproveState.Add_MO_MAIL, load(agentId).getState());
        // The last receive time keeps its configured value, so a later run would still read these
        // messages.
        assertEquals("2024-05-01T00:00:00Z", lastReceiveTime());
    }

    @Test
    public void testcaseMethodsParseAndUploadTheSavedReply() throws Exception {
        String agentId = agent(MailApproveState.Add_MO_MAIL, 1);
        // The reply is saved as the file whose name and size the upload check compares.
        Files.write(new File(TESTCASE_FILE).toPath(), reply("dc1", agentId, true, "ok").getBytes(StandardCharsets.UTF_8));
        Testcase testcase = new Testcase();
        // testApprove leaves the agent in its initial state.
        testcase.testApprove(ctx);
        assertSame(MailApproveState.Add_MO_MAIL, load(agentId).getState());
        testcase.upload(ctx);
        // Attachments are looked up under the fixed bill id used here. The name is the file name
        // without its extension, and the content is the whole file.
        List files = attachments("UqAdl7AeQAmtkdpLz+Be1Odhc60=");
        assertEquals("approvehtml(1)", ((Map) files.get(0)).get("fname"));
        assertEquals(Files.size(new File(TESTCASE_FILE).toPath()), ((byte[]) ((Map) files.get(0)).get("ffile")).length);
    }
}
