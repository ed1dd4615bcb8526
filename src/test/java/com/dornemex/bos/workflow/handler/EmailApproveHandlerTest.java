/*
 * Checks the approval mail that EmailApproveHandler builds for a task, end to end on a fresh
 * database. The class setup creates the bill and entry tables, two users, the mail configuration
 * and a mail approval page. It then deploys a two-step process whose approve activity names that
 * page, and submits the bill so the engine creates the approver's task and records its creation
 * event. The mail and agent queued at that start are kept in static fields before the per-test
 * cleanup empties both queues. Later tests run the handler again on the recorded event through
 * rerun, so they share that event and the running process.
 */
package com.dornemex.bos.workflow.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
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
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.enactment.WfProcess;
import com.dornemex.bos.workflow.enactment.message.WfMessageUtil;
import com.dornemex.bos.workflow.message.AssignmentCreationEvent;
import com.dornemex.eas.base.message.app.RecordingTaskHandler;
import com.dornemex.eas.mobile.EmailSendMessageCollection;
import com.dornemex.eas.mobile.EmailSendMessageFactory;
import com.dornemex.host.HostDb;
import com.dornemex.host.HostProcesses;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J16: the approval mail of a task created in a running process, and the rules it rests on. */
public class EmailApproveHandlerTest {
    /**
     * BILL is the type code registered for the test bill table and used for the bill id; FUNC must
     * be the same on the process definition and on the submitting event, or the event would start
     * nothing.
     */
    static final String BILL = "6C2D4E11", FUNC = "com.test.mail.LeaveEditUIFunction";
    /**
     * Page template written with single quotes, which page() turns into double quotes, and with a
     * DATETYPE placeholder for the Date digest field. The <%...%> parts are evaluated, so the memo
     * reads "Days: 6" from 2*3. The language l2 picks the l2 value of multi-language columns. The
     * displayVar names are process data fields that can hide a column or field.
     */
    static final String PAGE = "{'modelStyle':'DIV','language':'l2','divIdList':['titleArea','approveBtnArea','billDigestArea',"
            + "'billEntriesArea','memo','approveHisArea','approveUrlArea'],'mailTitleArea':{'titleName':'Leave of <%1+1%> days'},"
            + "'mailBtnArea':{'btnList':[{'btnName':'Agree','approveResult':true,'btnHandlerOpinion':'ok','btnHandlerContent':'fine'},"
            + "{'btnName':'Refuse','approveResult':false,'btnHandlerOpinion':'no'}]},"
            + "'mailDigestArea':{'title':'Summary','billDigestFields':[{'digestFieldName':'Name','digestFieldCode':'bill.name'},"
            + "{'digestFieldName':'Urgency','digestFieldCode':'bill.urgency','digestFieldType':'enum'},"
            + "{'digestFieldName':'Date','digestFieldCode':'bill.bizDate','digestFieldType':'DATETYPE'},{'digestFieldName':'Since','digestFieldCode':'bill.since'},"
            + "{'digestFieldName':'First','digestFieldCode':'bill.entries.item'},"
            + "{'digestFieldName':'Creator','digestFieldCode':'procField.creater'},"
            + "{'digestFieldName':'Prior','digestFieldCode':'procField.priorPerformer'},"
            + "{'digestFieldName':'Number','digestFieldCode':'bill.number','displayVar':'showNumber'}]},"
            + "'mailEntriesAreas':[{'entriesTitle':'Lines','entriesFieldList':[{'thName':'Item','thCode':'bill.entries.item'},"
            + "{'thName':'Qty','thCode':'bill.entries.qty','displayVar':'showQty'},{'thName':'Note','thCode':'bill.entries.note'}]}],"
            + "'mailTextAreas':[{'divId':'memo','textAreaTitle':'Memo','textAreaContent':'Days: <%2*3%>'}],"
            + "'showHisApprove':true,'mailHisApproveArea':{'title':'History'},"
            + "'showSysApproveUrl':true,'mailApproveUrlArea':{'sysApproveName':'Open in PC'}}";
    /**
     * Set once in start() and shared by every test; created is the mail-approval task event that
     * rerun feeds back to the handler.
     */
    static String ais, submitter, approver, billId, pageId;
    static Context admin;
    static WfEngine engine;
    static AssignmentCreationEvent created;
    static EmailSendMessageCollection startMails;
    static List startAgents;

    /**
     * Opens a new connection to this run's database for each statement and binds args to the
     * 1-based placeholders in order.
     */
    static void sql(String sql, Object... args) throws Exception {
        try (Connection cn = HostDb.getConnection(ais); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.execute();
        }
    }

    /**
     * Creates a person carrying the mail address and a user linked to it, with the name used as
     * both number and name; the returned user id is what the process and the NID refer to.
     */
    static String user(String name, String email) throws Exception {
        String person = BOSUuid.create("80A4E6C6").toString(), id = BOSUuid.create("13B7DE7F").toString();
        sql("insert into T_BD_PERSON (FID, FNAME, FEMAIL) values (?,?,?)", person, name, email);
        sql("insert into T_PM_USER (FID, FNUMBER, FNAME, FPERSONID) values (?,?,?,?)", id, name, name, person);
        return id;
    }

    /**
     * Each call inserts a new page row for activity approve of pdMail in language l2, so a page
     * with another date type can be added without touching the first.
     */
    static String page(String dateType) throws Exception {
        String id = BOSUuid.create("2F1A3B4C").toString();
        sql("insert into T_WFR_MAILAPPROVEPAGE (FID, FPROCDEFID, FACTDEFID, FJSONINFO, FLANGUAGE) values (?,'pdMail','approve',?,'l2')",
                id, PAGE.replace("DATETYPE", dateType).replace('\'', '"'));
        return id;
    }

    @BeforeClass
    public static void start() throws Exception {
        // A name unique to the run gives a fresh database, so the create table statements below
        // meet no earlier tables.
        ais = "mailapprove" + System.nanoTime();
        admin = new Context(new ObjectUuidPK(BOSUuid.create("13B7DE7F").toString()), "eas", ais, Locale.ENGLISH);
        // The property only needs to hold while the engine is created and is cleared right after,
        // so no later call sees it.
        System.setProperty("host.service.license.remote", "true");
        engine = WfEngine.getEngine(admin);
        System.clearProperty("host.service.license.remote");
        sql("create table T_TEST_LEAVE (FID varchar(44), FNUMBER varchar(40), FNAME varchar(200), FURGENCY varchar(200),"
                + " FBIZDATE timestamp, FSINCE timestamp, FCU varchar(44))");
        sql("create table T_TEST_LEAVEENTRY (FID varchar(44), FPARENTID varchar(44), FSEQ int, FITEM varchar(80), FQTY int, FNOTE varchar(80))");
        // Maps the bill type to its table and the "entries" collection to the entry table through
        // FPARENTID; the bill.entries.* paths of the page read rows through this mapping.
        ORMappingDAO.registerTable(new BOSObjectType(BILL), "T_TEST_LEAVE");
        ORMappingDAO.registerEntries(new BOSObjectType(BILL), "entries", "T_TEST_LEAVEENTRY", "FPARENTID");
        submitter = user("Sam", "sam@example.org");
        approver = user("Ann", "ann@example.org");
        sql("insert into T_MO_MOBILECONFIG (FID, FCHANNELS) values ('c', 5)");
        // The sender address is stored encrypted under key 'approve'; the Agree link must start
        // with mailto: and this address, and FSYSAPPROVEURL becomes the prefix of the PC link.
        sql("insert into t_wfr_mailconf (FKEY, FMAILADDR, FSYSAPPROVEURL) values ('approve', ?, 'http://localhost:8080')",
                new DesCrypto().encrypt(null, "approve@example.org"));
        pageId = page("date");
        // The approve activity gets the page through its mailApprovePage attribute, and a plain
        // mail message whose title template yields "Notice for pdMail".
        ProcessDef def = HostProcesses.twoStep("pdMail", FUNC, "ActionSubmit", new String[0], approver);
        ManpowerActivityDef approve = (ManpowerActivityDef) def.getActivityDef("approve");
        approve.getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("mailApprovePage", pageId));
        approve.getMessage().setTitle(null, "Notice for <% processName %>");
        approve.getMessage().setBody(null, "Leave request");
        approve.getMessage().setSendMail(true);
        HostProcesses.deploy(admin, def);
        billId = BOSUuid.create(BILL).toString();
        // FNAME holds one value per language, so l2 shows "Urlaub". FURGENCY is an enum JSON whose
        // alias "Urgent" is shown. FBIZDATE is shown date-only with the "date" type, while FSINCE
        // keeps its time.
        sql("insert into T_TEST_LEAVE values (?, 'L-1', ?, ?, ?, ?, ?)", billId, "{\"l1\":\"Leave\",\"l2\":\"Urlaub\"}",
                "{\"alias\":\"Urgent\",\"value\":2}", Timestamp.valueOf("2024-05-06 00:00:00"), Timestamp.valueOf("2024-05-06 09:30:00"), BOSUuid.create("011AE0C3").toString());
        // Row 1 is "Day 1", qty 8, note "a<b"; row 2 is "Day 2", qty 16 with a null note, which
        // adds no text to its row.
        for (int i = 1; i <= 2; i++) {
            sql("insert into T_TEST_LEAVEENTRY values (?,?,?,?,?,?)", "e" + i, billId, i, "Day " + i, i * 8, i == 1 ? "a<b" : null);
        }
        // Submitting the bill starts pdMail and creates the approve task; the loop keeps the last
        // recorded creation event flagged for mail approval.
        engine.acceptEvent(new WfBizEvent(BOSUuid.create("WFBIZEVT").toString(), billId, FUNC, "ActionSubmit", submitter, null));
        for (AssignmentCreationEvent e : RecordingTaskHandler.of(ais)) {
            if (e.isMailApprove) {
                created = e;
            }
        }
        // Read here because clearQueue deletes all mails and agents before each test runs.
        startMails = EmailSendMessageFactory.getLocalInstance(admin).getEmailSendMessageCollection("");
        startAgents = agents();
    }

    @Before
    public void clearQueue() throws Exception {
        // Each test then sees only the mails and agents its own handler run queues.
        sql("delete from T_MO_EMAILSENDMSG");
        sql("delete from T_WFR_MAILAPPROVEAGENT");
    }

    static List agents() throws Exception {
        // Rows come back as maps keyed by lower-case column names, as fid, fstate and ferrorinfo
        // are read below.
        return SQL.executeQuery(admin, "select * from T_WFR_MAILAPPROVEAGENT");
    }

    /** The handler run again on the task's event, for another page. */
    static Document rerun(String page) throws Exception {
        // The page id is swapped only for this run and put back, so later tests get the first page
        // again. The first queued mail is parsed, or null is returned when nothing was queued.
        String was = created.mailApprovePageId;
        created.mailApprovePageId = page;
        new EmailApproveHandler().execute(created);
        created.mailApprovePageId = was;
        EmailSendMessageCollection mails = EmailSendMessageFactory.getLocalInstance(admin).getEmailSendMessageCollection("");
        return mails.size() == 0 ? null : Jsoup.parse(mails.get(0).getLongContent());
    }

    @Test
    public void thePageIsFilledFromTheBillTheProcessAndTheTask() throws Exception {
        String assignId = engine.checkAssignmentInfo(billId, approver).getAssignmentId();
        Document doc = Jsoup.parse(startMails.get(0).getLongContent());
        // Name takes the l2 value and Urgency the alias. First reads only the first entry row.
        // Creator and Prior are both the submitter Sam, who did the step before approve.
        assertEquals("[Name:Urlaub, Urgency:Urgent, Date:2024-05-06, Since:2024-05-06 09:30:00, First:Day 1, Creator:Sam, Prior:Sam, Number:L-1]",
                doc.select("[id^=digestField_]").eachText().toString());
        String body = doc.body().text();
        assertTrue(body, body.contains("Memo Days: 6"));
        // The note "a<b" comes back as text, and row 2 with its null note has only two cells.
        assertEquals("[Day 1 8 a<b, Day 2 16]", doc.select("#billEntriesArea_tbb tr").eachText().toString());
        assertEquals("http://localhost:8080/easweb/webviews/workflow/transferApprove.jsp?AssignmentId=" + assignId,
                doc.select("#approveUrlArea a").attr("href"));
        Map agent = (Map) startAgents.get(0);
        String agentId = (String) agent.get("fid");
        String approve = URLDecoder.decode(doc.getElementById("approveBtnLink_0").attr("href"), "utf-8");
        assertTrue(approve, approve.startsWith("mailto:approve@example.org?") && approve.contains("Approve:[[NID]]:"));
        // The NID sits between "Approve:[[NID]]:" (16 characters, hence +16) and the last
        // ":[[NID]]".
        String nid = approve.substring(approve.indexOf("Approve:[[NID]]:") + 16, approve.lastIndexOf(":[[NID]]"));
        // The decrypted NID joins, with '&', the database name, agent id, task, bill, approver,
        // then the Agree button's result, opinion and content.
        assertEquals(ais + "&" + agentId + "&" + assignId + "&" + billId + "&" + approver + "&true&ok&fine",
                new DesCrypto().decrypt(null, nid));
        // Button 1, whose approveResult is false, links a reject action.
        assertTrue(doc.getElementById("approveBtnLink_1").attr("href").contains("Reject"));
    }

    @Test
    public void switchesHistoryAndUserSettingsShapeTheMail() throws Exception {
        WfProcess process = engine.getProcessInst(created.processInstId);
        // Boolean FALSE in showQty hides the Qty column, while the string "false" in showNumber
        // still leaves Number shown; storeToDb makes both visible to the handler.
        process.getProcessContext().setDataFieldValue("showQty", Boolean.FALSE);
        process.getProcessContext().setDataFieldValue("showNumber", "false");
        process.getProcessContext().storeToDb();
        // A history record is copied onto the submit assignment, with its performer as creator.
        sql("insert into T_BAS_MULTIAPPROVE (FID, FASSIGNMENT, FOPINION_L2, FISPASS, FHANDLERCONTENT, FCREATOR) select 'm1', FASSIGNID,"
                + " 'Go ahead', 'true', 'Agreed', FPERSONUSERID from T_WFR_ASSIGN where FACTDEFID = 'submit'");
        // A plain text that names l2 is shown as it is.
        sql("update T_TEST_LEAVEENTRY set FNOTE = 'Cable l2' where FID = 'e2'");
        Document doc = rerun(pageId);
        assertEquals("[Item, Note]", doc.select("#billEntriesArea_tr th").eachText().toString());
        assertEquals("[Day 1 a<b, Day 2 Cable l2]", doc.select("#billEntriesArea_tbb tr").eachText().toString());
        assertTrue(doc.select("[id^=digestField_]").text().endsWith("L-1"));
        String history = doc.getElementById("approveHisArea").text();
        assertTrue(history, history.contains("submit") && history.contains("Sam") && history.contains("Agreed") && history.contains("Go ahead"));
        // SMS is never asked for.
        assertEquals(0, SQL.executeQuery(admin, "select FID from T_MO_SENDMOMSG").size());
    }

    @Test
    public void entryPathsGatherTheRowsOfEveryRowAndKeepTheCellOfAMissingObject() {
        EmailApproveHandler handler = new EmailApproveHandler();
        JSONObject bill = JSON.parseObject("{'lines':[{'parts':[{'name':'Bolt'},{'name':'Nut'}],'unit':{'name':'kg'}},{'parts':[{'name':'Gear'}]}]}");
        // Paths through arrays flatten every row's values in row order, across both lines.
        assertEquals(Arrays.asList("Bolt", "Nut", "Gear"), handler.val(bill, "lines.parts.name", 500, "l2"));
        // The second line has no unit, yet still yields "", so each row keeps one cell.
        assertEquals(Arrays.asList("kg", ""), handler.val(bill, "lines.unit.name", 500, "l2"));
        // One line with several parts.
        assertEquals(Arrays.asList("Bolt", "Nut"), handler.val(JSON.parseObject("{'lines':[{'parts':[{'name':'Bolt'},{'name':'Nut'}]}]}"),
                "lines.parts.name", 500, "l2"));
    }

    @Test
    public void noPageNoConfigurationOrNoMailApprovalSendsNothingAndABuildErrorIsKeptOnTheAgent() throws Exception {
        // An unknown page id sends nothing and, as checked below, leaves no agent.
        assertNull(rerun("no-such-page"));
        created.isMailApprove = false;
        // With mail approval off for the event, nothing is sent.
        assertNull(rerun(pageId));
        created.isMailApprove = true;
        sql("update t_wfr_mailconf set FKEY = 'other'");
        // With no configuration row under key 'approve', nothing is sent.
        assertNull(rerun(pageId));
        sql("update t_wfr_mailconf set FKEY = 'approve'");
        assertEquals(0, agents().size());
        // The date read as an enum is no JSON.
        assertNull(rerun(page("enum")));
        Map agent = (Map) agents().get(0);
        assertEquals(1, agent.get("fstate"));
        assertTrue((String) agent.get("ferrorinfo"), ((String) agent.get("ferrorinfo")).contains("JSONException"));
    }

    @Test
    public void aWorkflowMailMessageIsQueuedByTheMobileModule() throws Exception {
        // The plain notify path for the task queues one mail to the approver's address with the
        // message title and body, and no SMS row.
        WfMessageUtil.sendNotifyMessage(engine.getActivityInst(created.actvityInstId));
        EmailSendMessageCollection mails = EmailSendMessageFactory.getLocalInstance(admin).getEmailSendMessageCollection("");
        assertEquals(1, mails.size());
        assertEquals("ann@example.org", mails.get(0).getAddress().getTo());
        assertEquals("Notice for pdMail", mails.get(0).getTitle());
        assertEquals("Leave request", mails.get(0).getContent());
        assertEquals(0, SQL.executeQuery(admin, "select FID from T_MO_SENDMOMSG").size());
    }
}
