/*
 * Drives WfInvokeProvider against a running engine on a fresh database and checks both the engine
 * rows it leaves and the JSON records it returns. Setup registers a bill table and deploys
 * pdInvoke, rewired to run submit, approve, a manual decision step and end. Each test starts its
 * own bill with start, moves it through the approve, approve-decision, back and jump helpers, then
 * reads approvalRecord and operationRecord. Users are numbered in creation order, so the submitter
 * shows as user1 and the approver as user2 in records.
 */
package com.dornemex.bos.workflow.thirdInvoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.metadata.function.FunctionObjectInfo;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ActualParameterDef;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.BasicType;
import com.dornemex.bos.workflow.define.DataFieldDef;
import com.dornemex.bos.workflow.define.FormalParameterDef;
import com.dornemex.bos.workflow.define.FormalParameterMode;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.TransitionDef;
import com.dornemex.bos.workflow.define.extended.ManualDecisionActivityDef;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.host.HostDb;
import com.dornemex.host.HostProcesses;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** J23: the third-party entry on a running engine. */
public class WfInvokeProviderTest {
    /**
     * Type code registered to T_INVOKE_BILL; every bill id is created with it.
     */
    static final String BILL_TYPE = "5B1C0A78";
    static String ais;
    static WfEngine engine;
    static String submitterPerson, submitter, approverPerson, approver;
    /**
     * Counter behind user numbers and names; creation order makes the submitter user1 and the
     * approver user2.
     */
    static int seq;
    /**
     * JUnit builds a new instance per test, so each test gets its own provider.
     */
    final WfInvokeProvider provider = new WfInvokeProvider();

    @BeforeClass
    public static void setUp() throws Exception {
        ais = "invoke" + System.nanoTime();
        engine = WfEngine.getEngine(ctx("00000000-0000-0000-0000-00000000000013B7DE7F"));
        sql("create table T_INVOKE_BILL (FID varchar(44), FCU varchar(44))");
        ORMappingDAO.registerTable(new BOSObjectType(BILL_TYPE), "T_INVOKE_BILL");
        // Persons and users are separate ids: the process definition names persons, while the
        // engine calls use user ids.
        submitterPerson = BOSUuid.create("80A4E6C6").toString();
        submitter = user(submitterPerson);
        approverPerson = BOSUuid.create("80A4E6C6").toString();
        approver = user(approverPerson);
        // start, submit, approve, decide (manual decision: its "decision" goes to the data field), end
        ProcessDef def = HostProcesses.twoStep("pdInvoke", "com.test.app.InvokeEditUIFunction", "ActionSubmit",
                new String[] { submitterPerson }, approverPerson);
        // The decision application has one OUT parameter "decision" that is bound to the data
        // field of that name below, so the value given to manualDecision ends up in the process
        // context.
        ApplicationDef app = new ApplicationDef("decideApp", new FunctionObjectInfo(
                "com.dornemex.eas.base.multiapprove.client.ManualDecisionUIFunction", null));
        app.setOperation("ConfirmAction");
        app.getFormalParameters().add(new FormalParameterDef("decision", "decision", 0, FormalParameterMode.OUT,
                BasicType.STRING, "8E1E7A6D"));
        ManualDecisionActivityDef decide = new ManualDecisionActivityDef("decide", "decide", app);
        decide.getParticipants().add(approverPerson);
        DataFieldDef field = new DataFieldDef("decision", "decision", BasicType.STRING, false);
        def.getDataFields().add(field);
        decide.getActualParameters().add(new ActualParameterDef(field, null));
        def.getApplications().add(app);
        def.getActivities().add(decide);
        ActivityDef approve = def.getActivityDef("approve");
        // The end activity is read before approve's transitions are cleared; the two new
        // transitions then make approve always lead to decide and decide to end.
        ActivityDef end = approve.getOutgoingTransitions().get(0).getTo();
        approve.getOutgoingTransitions().clear();
        new TransitionDef(approve, decide);
        new TransitionDef(decide, end);
        HostProcesses.deploy(ctx(submitter), def);
    }

    static Context ctx(String userId) {
        // All calls run in locale L2, the locale whose opinion column, FOPINION_L2, is written for
        // the child approval below.
        return new Context(new ObjectUuidPK(userId), "eas", ais, new Locale("L2"));
    }

    static String user(String person) throws Exception {
        String id = BOSUuid.create("13B7DE7F").toString();
        sql("insert into T_PM_USER (FID, FNUMBER, FNAME, FPERSONID) values (?,?,?,?)", id, "u" + ++seq, "user" + seq, person);
        return id;
    }

    /**
     * Each call inserts a new bill, so the tests do not share process instances or records.
     */
    static String bill() throws Exception {
        String id = BOSUuid.create(BILL_TYPE).toString();
        sql("insert into T_INVOKE_BILL (FID, FCU) values (?,?)", id, BOSUuid.create("011AE0C3").toString());
        return id;
    }

    static void sql(String sql, Object... args) throws Exception {
        try (Connection cn = HostDb.getConnection(ais); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.execute();
        }
    }

    /**
     * Returns the first column of the first row, or null when the query finds no row.
     */
    static Object one(String sql, Object... args) throws Exception {
        try (Connection cn = HostDb.getConnection(ais); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Creates an instance of pdInvoke for the bill as the submitter at activity submit and returns
     * its instance id.
     */
    static String start(String billId) throws Exception {
        return engine.createProcInst(submitter, "pdInvoke", "submit", billId);
    }

    static AssignmentInfo task(String billId, String user) throws Exception {
        return engine.checkAssignmentInfo(billId, user);
    }

    /**
     * Approves or rejects the approver's current task: pass gives handler opinion 1 and "Agree", a
     * rejection gives 2 and "Disagree". The returned id is that of the approval record.
     */
    String approve(String billId, boolean pass, String opinion) throws Exception {
        ApproveInfo info = new ApproveInfo();
        info.setAssignId(task(billId, approver).getAssignmentId());
        info.setUserId(approver);
        info.setPass(pass);
        info.setOpinion(opinion);
        info.setHandlerOpinion(pass ? 1 : 2);
        info.setHandlerContent(pass ? "Agree" : "Disagree");
        return provider.approve(ctx(approver), info);
    }

    @Test
    public void approveDecideAndReadTheRecordsOfABillRunTwice() throws Exception {
        String billId = bill();
        String first = start(billId);
        // The first run is rejected, yet still reaches decide, since approve has that single way
        // out.
        String firstApproval = approve(billId, false, "too much");
        DecisionInfo decision = new DecisionInfo();
        decision.setAssignId(task(billId, approver).getAssignmentId());
        decision.setUserId(approver);
        decision.setDecision("redo");
        assertEquals("decide", task(billId, approver).getActDefId());
        // The decision "redo" lands in the data field, and decide's only transition closes the
        // instance.
        assertTrue(provider.manualDecision(ctx(approver), decision));
        assertEquals("redo", engine.getProcessInst(first).getProcessContext().getDataFieldValue("decision"));
        assertEquals("closed.completed", one("select FSTATE from T_WFR_PROCINST where FPROCINSTID = ?", first));

        // A second instance on the same bill makes the first one history in the records.
        String second = start(billId);
        String secondApproval = approve(billId, true, "fine");
        // The id returned by approve is the approval row tied to the second instance's approve
        // assignment.
        assertEquals(secondApproval, one("select FID from T_BAS_MULTIAPPROVE where FASSIGNMENT = ?",
                one("select FASSIGNID from T_WFR_ASSIGN where FPROCINSTID = ? and FACTDEFID = 'approve'", second)));
        // a child process of the current one, with an approval of its own
        String child = BOSUuid.create("C4A1F9C2").toString(), childTask = BOSUuid.create("B4A1F9C2").toString();
        // The child points to the second instance through FPARENTPROCINSTID and uses its
        // definition hash, so its approval counts as current.
        sql("insert into T_WFR_PROCINST (FPROCINSTID, FPARENTPROCINSTID, FSTATE) values (?, ?, 'closed.completed')", child, second);
        sql("insert into T_WFR_ASSIGNHST (FASSIGNID, FPROCINSTID, FACTDEFID, FPROCDEFHASHVALUE) values (?, ?, 'approve', ?)",
                childTask, child, one("select FPROCDEFHASHVALUE from T_WFR_PROCINST where FPROCINSTID = ?", second));
        sql("insert into T_BAS_MULTIAPPROVE (FID, FASSIGNMENT, FOPINION_L2, FISPASS, FCREATOR) values ('childApproval', ?, 'sub ok', 'true', ?)",
                childTask, approver);

        JSONObject records = JSON.parseObject(provider.approvalRecord(ctx(approver), billId));
        JSONArray current = records.getJSONArray("current"), history = records.getJSONArray("history");
        // Current holds the second run's approval and the child's; the first run's rejection is
        // the only history entry.
        assertEquals(2, current.size());
        JSONObject mine = current.getJSONObject(0);
        assertEquals(secondApproval, mine.getString("id"));
        assertEquals("approve", mine.getString("activityNode"));
        assertEquals("user2", mine.getString("approver"));
        assertEquals("fine", mine.getString("approveOpinion"));
        // pass true is reported as "Approve", a rejection as "Reject".
        assertEquals("Approve", mine.getString("approveResult"));
        assertEquals("Agree", mine.getString("approveDecisionItem"));
        assertTrue(mine.getBoolean("pass"));
        assertEquals("sub ok", current.getJSONObject(1).getString("approveOpinion"));
        assertEquals(1, history.size());
        assertEquals(firstApproval, history.getJSONObject(0).getString("id"));
        assertEquals("Reject", history.getJSONObject(0).getString("approveResult"));
        assertEquals(first, history.getJSONObject(0).getString("procInstId"));

        // Operation records split the same way: the second instance's submit is current and the
        // first instance is history.
        records = JSON.parseObject(provider.operationRecord(ctx(approver), billId));
        current = records.getJSONArray("current");
        assertEquals(1, current.size());
        assertEquals(second, current.getJSONObject(0).getString("procInstId"));
        assertEquals("submit", current.getJSONObject(0).getString("operationType"));
        assertEquals("user1", current.getJSONObject(0).getString("operator"));
        assertEquals(first, records.getJSONArray("history").getJSONObject(0).getString("procInstId"));
    }

    @Test
    public void jumpAndBackMoveTheProcessWithTheirMarkers() throws Exception {
        String billId = bill();
        String proc = start(billId);
        String approveTask = task(billId, approver).getAssignmentId();
        // Sending the task back to submit with opinion "redo" leaves the approve assignment in
        // state 5 and hands submit to the submitter.
        provider.back(ctx(approver), proc, "submit", "redo");
        assertEquals(5, ((Number) one("select FSTATE from T_WFR_ASSIGN where FASSIGNID = ?", approveTask)).intValue());
        assertEquals("submit", task(billId, submitter).getActDefId());
        provider.jump(ctx(submitter), proc, "approve", null);
        assertEquals("approve", task(billId, approver).getActDefId());
        provider.back(ctx(approver), proc, "submit", "");
        provider.jump(ctx(submitter), proc, "approve", "ok");
        assertEquals("approve", task(billId, approver).getActDefId());

        JSONArray ops = JSON.parseObject(provider.operationRecord(ctx(approver), billId)).getJSONArray("current");
        // Submit plus four moves gives 5 entries; index 0 is the submit, so the loop starts at 1.
        assertEquals(5, ops.size());
        // The opinion is put in front of the marker: "redo" gives "redokickback", "ok" gives
        // "okjumpto", and null or "" give the bare marker. Result is the target activity and
        // operator the calling user.
        String[][] expected = { { "kickback", "redokickback", "user2", "submit" }, { "jumpto", "jumpto", "user1", "approve" },
                { "kickback", "kickback", "user2", "submit" }, { "jumpto", "okjumpto", "user1", "approve" } };
        for (int i = 0; i < expected.length; i++) {
            JSONObject op = ops.getJSONObject(i + 1);
            assertEquals(expected[i][0], op.getString("operationType"));
            assertEquals(expected[i][1], op.getString("opinion"));
            assertEquals(expected[i][2], op.getString("operator"));
            assertEquals(expected[i][3], op.getString("result"));
        }
        // Only one instance ran for this bill, so history stays empty.
        assertEquals(0, JSON.parseObject(provider.operationRecord(ctx(approver), billId)).getJSONArray("history").size());
    }

    @Test
    public void anIdThatIsNoObjectIdIsRefused() throws Exception {
        // A quoted string and null are both refused; the message ends with "Id:" and the value,
        // which for null reads "Id:null".
        for (String bad : new String[] { "x' or '1'='1", null }) {
            try {
                provider.approvalRecord(ctx(approver), bad);
                fail();
            } catch (Exception e) {
                assertTrue(e.getMessage().endsWith("Id:" + bad));
            }
            try {
                provider.operationRecord(ctx(approver), bad);
                fail();
            } catch (Exception e) {
                assertTrue(e.getMessage().endsWith("Id:" + bad));
            }
        }
        // A valid bill with no process yields both lists empty instead of an error.
        assertEquals("{\"current\":[],\"history\":[]}", provider.approvalRecord(ctx(approver), bill()));
    }
}
