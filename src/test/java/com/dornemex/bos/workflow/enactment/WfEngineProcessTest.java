/*
 * Runs processes end to end on one data center set up once: an admin context, its engine, a bill
 * table registered for a bill object type, and users with and without persons. Helpers write rows
 * over JDBC, deploy two-step definitions through `HostProcesses` under a function name with a
 * per-test suffix, and read results back through the engine and direct queries. All tests share
 * the static fields and the counter `seq`, so each test deploys its own suffix and makes its own
 * bills. Where the engine works through its event queue, the tests poll with short sleeps up to a
 * bound.
 */
package com.dornemex.bos.workflow.enactment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.metadata.function.FunctionObjectInfo;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.SubmitAssignResult;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.biz.WfDirectCreateProcessEvent;
import com.dornemex.bos.workflow.define.ActualParameterDef;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.BasicType;
import com.dornemex.bos.workflow.define.ConditionDef;
import com.dornemex.bos.workflow.define.ConditionType;
import com.dornemex.bos.workflow.define.DataFieldDef;
import com.dornemex.bos.workflow.define.ExpressionDef;
import com.dornemex.bos.workflow.define.EndActivityDef;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.define.FormalParameterDef;
import com.dornemex.bos.workflow.define.FormalParameterMode;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.StartActivityDef;
import com.dornemex.bos.workflow.define.TransitionDef;
import com.dornemex.bos.workflow.engine.core.thread.WfBizEventHandler;
import com.dornemex.bos.workflow.exception.MissMatchParticipantException;
import com.dornemex.bos.workflow.metas.EventProcMetaInfo;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.eas.base.multiapprove.ApproveResult;
import com.dornemex.eas.base.multiapprove.MultiApproveFactory;
import com.dornemex.eas.base.multiapprove.MultiApproveInfo;
import com.dornemex.host.HostDb;
import com.dornemex.host.HostProcesses;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** J7, J8, J11: processes started for bills, their tasks submitted, definitions and instances administered. */
public class WfEngineProcessTest {
    /**
     * The object type given to `BOSUuid.create` for every bill id and registered for T_TEST_BILL.
     */
    static final String BILL_TYPE = "5B1C0A77";
    static final String FUNC = "com.test.app.BillEditUIFunction";
    /**
     * The admin user's id, used for the admin context and as the operator when definitions are
     * enabled or disabled.
     */
    static final String ADMIN = "00000000-0000-0000-0000-00000000000013B7DE7F";
    static String ais;
    static Context admin;
    static WfEngine engine;
    /**
     * `approverPerson` and `approver2Person` are person ids named as participants, `approver` and
     * `approver2` the users tied to them; `submitter` has a person of its own, and `noPerson` is a
     * user whose person column is null.
     */
    static String submitter, approver, approver2, approverPerson, approver2Person, noPerson;
    /**
     * Shared counter for user and bill numbers; it is pre-incremented, so the first user is
     * "u1"/"user1" and no two rows share a number.
     */
    static int seq;

    @BeforeClass
    public static void setUp() throws Exception {
        // `nanoTime` gives each run a new data center name, so the engine and its tables start
        // empty.
        ais = "proc" + System.nanoTime();
        admin = new Context(new ObjectUuidPK(ADMIN), "eas", ais, Locale.CHINA);
        engine = WfEngine.getEngine(admin);
        sql("create table T_TEST_BILL (FID varchar(44), FNUMBER varchar(40), FAMOUNT int, FCU varchar(44))");
        // Registers T_TEST_BILL as the table for `BILL_TYPE`, the type that every id from `bill()`
        // carries; the table is created on the line before.
        ORMappingDAO.registerTable(new BOSObjectType(BILL_TYPE), "T_TEST_BILL");
        submitter = user(person());
        approverPerson = person();
        approver = user(approverPerson);
        approver2Person = person();
        approver2 = user(approver2Person);
        noPerson = user(null);
    }

    static String person() {
        return BOSUuid.create("80A4E6C6").toString();
    }

    static String user(String person) throws Exception {
        String id = BOSUuid.create("13B7DE7F").toString();
        // The person may be null, which is how `noPerson` gets a user without a person.
        sql("insert into T_PM_USER (FID, FNUMBER, FNAME, FPERSONID) values (?,?,?,?)", id, "u" + ++seq, "user" + seq, person);
        return id;
    }

    static String bill(int amount) throws Exception {
        String id = BOSUuid.create(BILL_TYPE).toString();
        // Each bill gets its own control unit id in FCU, which the role test later copies into
        // role membership.
        sql("insert into T_TEST_BILL (FID, FNUMBER, FAMOUNT, FCU) values (?,?,?,?)", id, "B" + ++seq, amount,
                BOSUuid.create("011AE0C3").toString());
        return id;
    }

    /**
     * Opens and closes a connection per call and binds the arguments in order from parameter index
     * 1, so the arguments must match the `?` marks one to one.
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
     * Returns the first column of the first row, or null when nothing matches, so it serves both
     * as a scalar read and as an existence check.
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

    /** A two-step process on its own function ("...BillEditUIFunction" + suffix). */
    static ProcessDef deploy(String suffix, String[] starters, String... approvers) throws Exception {
        // The definition id is "pd" plus the suffix and the function `FUNC` plus the suffix,
        // started by "ActionSubmit"; empty starters are passed by most tests.
        ProcessDef def = HostProcesses.twoStep("pd" + suffix, FUNC + suffix, "ActionSubmit", starters, approvers);
        HostProcesses.deploy(admin, def);
        return def;
    }

    /**
     * Submits as the given user by building a context for that user id; the bill id is read back
     * from the task's business object ids.
     */
    static void approve(String userId, AssignmentInfo task, ApproveResult result) throws Exception {
        MultiApproveInfo info = new MultiApproveInfo();
        info.setAssignment(task.getAssignmentId());
        info.setBillId(BOSUuid.read(task.getBizObjectIds()));
        info.setIsPass(result);
        info.setOpinion("ok", new Locale("L2"));
        MultiApproveFactory.getLocalInstance(new Context(new ObjectUuidPK(userId), "eas", ais, Locale.CHINA)).submit(info);
    }

    static ProcessInstInfo process(String billId) throws Exception {
        ProcessInstInfo[] found = engine.getProcessInstanceByHoldedObjectId(billId);
        // Several instances can hold one bill over time, and the last element of the array is
        // taken; null means the bill never started a process.
        return found.length == 0 ? null : found[found.length - 1];
    }

    @Test
    public void twoStepProcessRunsFromBillEventToEnd() throws Exception {
        deploy("E2E", new String[0], approverPerson);
        String billId = bill(100);
        WfBizEvent event = new WfBizEvent(BOSUuid.create("WFBIZEVT").toString(), billId, FUNC + "E2E", "ActionSubmit",
                submitter, null);
        // The queue works on its own thread, so the loop waits up to 500 rounds of 10 ms, about 5
        // s, until the event has left the job table.
        engine.putEventQueue(event);
        for (int i = 0; i < 500 && WfBizEventHandler.existBizEventInJob(admin, event.getId()); i++) {
            Thread.sleep(10);
        }
        ProcessInstInfo proc = process(billId);
        assertEquals("open.running", proc.getState());
        assertEquals(submitter, proc.getInitiatorId());
        AssignmentInfo task = engine.checkAssignmentInfo(billId, approver);
        assertEquals("approve", task.getActDefId());
        // The submitter's own task is written with state 4 as soon as the process starts.
        assertEquals("submitter's task completed", 4, ((Number) one(
                "select FSTATE from T_WFR_ASSIGN where FPROCINSTID = ? and FPERSONUSERID = ?", proc.getProcInstId(), submitter)).intValue());
        assertEquals("提交", one("select FRESULT from T_WFR_OPTION where FBILLID = ?", billId));

        // The only approver passing is enough to finish the process.
        approve(approver, task, ApproveResult.PASS);

        assertEquals("closed.completed", process(billId).getState());
        // On completion the context holds the last result, activity, process name, performers and
        // the id of the task processed last.
        ProcessContext pc = engine.getProcessInst(proc.getProcInstId()).getProcessContext();
        assertEquals("true", String.valueOf(pc.getDataFieldValue("approveResult")));
        assertEquals("approve", pc.getDataFieldValue("activityName"));
        assertEquals("pdE2E", pc.getDataFieldValue("processName"));
        assertEquals(approver, ((Person[]) pc.getDataFieldValue("performers"))[0].getUserId());
        assertEquals(task.getAssignmentId(), pc.getDataFieldValue("$LAST_PROCESSED_ASSIGN$"));
        assertTrue(one("select FCONTROLUNITID from T_WFR_PROCINST where FPROCINSTID = ?", proc.getProcInstId()) != null);
    }

    /**
     * The CTRL_SHIFT_ALT flag makes a refused start throw instead of failing quietly; `refusal()`
     * relies on this.
     */
    static WfBizEvent event(String billId, String func, String userId, boolean ctrlShiftAlt) {
        WfBizEvent e = new WfBizEvent(BOSUuid.create("WFBIZEVT").toString(), billId, func, "ActionSubmit", userId, null);
        if (ctrlShiftAlt) {
            e.putExtendProperty("CTRL_SHIFT_ALT", "true");
        }
        return e;
    }

    /** The refusal message of a CTRL_SHIFT_ALT start. */
    static String refusal(String billId, String func, String userId) throws Exception {
        // Null means no exception was thrown, which is also what a refused unknown user gives.
        try {
            engine.putEventQueue(event(billId, func, userId, true));
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void aBillEventStartsOnlyForAPersonWithAMatchingDefinitionConditionAndNoOpenInstance() throws Exception {
        ProcessDef def = deploy("Cond", new String[0], approverPerson);
        // The start transition's condition becomes "amount > 1000", so the 2000 bill passes and
        // the 100 bill does not.
        ConditionDef cond = def.getStartActivity().getOutgoingTransitions().get(0).getCondition();
        cond.setConditionType(ConditionType.CONDITION);
        cond.getXpressionList().add(new ExpressionDef("__processTrigger.amount > 1000"));
        String small = bill(100), big = bill(2000);
        String unknown = BOSUuid.create("13B7DE7F").toString();
        // Refused quietly: unknown user, user without person, no definition, condition false.
        engine.acceptEventSupport(event(big, FUNC + "Cond", unknown, false));
        engine.acceptEvent(event(big, FUNC + "Cond", noPerson, false));
        engine.acceptEvent(event(big, FUNC + "None", submitter, false));
        engine.acceptEvent(event(small, FUNC + "Cond", submitter, false));
        assertNull(process(big));
        assertNull(process(small));
        // An unknown user is refused without an exception even with the flag set.
        assertNull(refusal(big, FUNC + "Cond", unknown));
        // A user without a person and a function without a definition give the same message; a
        // false condition gives a different one.
        assertEquals("找不到当前用户可发起的流程，请检查各流程定义第一个人工节点的参与人和任务。", refusal(big, FUNC + "Cond", noPerson));
        assertEquals("找不到当前用户可发起的流程，请检查各流程定义第一个人工节点的参与人和任务。", refusal(big, FUNC + "None", submitter));
        assertEquals("流程定义的启动条件与单据不匹配，请检查流程定义开始节点的出口连接上的条件。", refusal(small, FUNC + "Cond", submitter));

        engine.acceptEvent(event(big, FUNC + "Cond", submitter, false));
        String first = process(big).getProcInstId();
        // A second event for a bill with an open instance starts nothing; with the flag it throws
        // a third message.
        engine.acceptEvent(event(big, FUNC + "Cond", submitter, false));
        assertEquals(1, engine.getProcessInstanceByHoldedObjectId(big).length);
        assertEquals("当前单据已经在流程中，不能触发多个流程。", refusal(big, FUNC + "Cond", submitter));
        // Once aborted (its task cancelled), the bill may start again.
        engine.abortProcessByHoldedObjectId(big);
        assertEquals("closed.aborted", engine.getProcessInstMeta(first).getState());
        assertNull(engine.checkAssignmentInfo(big, approver));
        engine.acceptEvent(event(big, FUNC + "Cond", submitter, false));
        assertEquals("open.running", process(big).getState());
    }

    @Test
    public void rolesAndStartersDecideWhoMayStart() throws Exception {
        // The starters list `submitter` by user id and `approver2Person` by person id; `approver`
        // is not in it.
        ProcessDef def = deploy("Role", new String[] { submitter, approver2Person }, approverPerson);
        String role = BOSUuid.create("3A5D6E80").toString();
        def.getStartActivity().getOutgoingTransitions().get(0).getCondition().setConditionType(ConditionType.CONDITION);
        // The start condition also asks for the bill's "cu" to be a member of a fresh role, and
        // only the `member` bill's control unit is added to it.
        def.getStartActivity().getOutgoingTransitions().get(0).getCondition().setOrgRole(role, "cu", true);
        String member = bill(1), other = bill(1);
        sql("insert into T_WFR_ROLEMEMBER (FROLEID, FMEMBERID) select ?, FCU from T_TEST_BILL where FID = ?", role, member);
        // `other` fails the role check and `approver` is not a starter, so neither event starts
        // anything.
        engine.acceptEvent(event(other, FUNC + "Role", submitter, false));
        engine.acceptEvent(event(member, FUNC + "Role", approver, false));
        assertNull(process(other));
        assertNull(process(member));
        // The starters name the user or its person.
        engine.acceptEvent(event(member, FUNC + "Role", submitter, false));
        assertEquals(submitter, process(member).getInitiatorId());
        String second = bill(1);
        sql("insert into T_WFR_ROLEMEMBER (FROLEID, FMEMBERID) select ?, FCU from T_TEST_BILL where FID = ?", role, second);
        // `approver2` is admitted through its person id in the starters.
        engine.acceptEvent(event(second, FUNC + "Role", approver2, false));
        assertEquals(approver2, process(second).getInitiatorId());
    }

    @Test
    public void submitAssignmentStartsACreateCallOrADirectEventTheDefinition() throws Exception {
        ProcessDef def = deploy("Sub", new String[0], approverPerson);
        String billId = bill(5);
        Map boMap = new HashMap();
        boMap.put(billId, billId);
        String pkg = "com.test.app", func = "BillEditUIFunctionSub";
        // The function is given as package plus name, which joins to `FUNC` plus "Sub"; an unknown
        // user id fails outright.
        assertFalse(engine.submitAssignment(boMap, BOSUuid.create("13B7DE7F").toString(), pkg, func, "ActionSubmit", null, null).isSuccess());
        // A function without definitions succeeds with an empty array, while a disabled definition
        // below gives a failure with a null array.
        SubmitAssignResult none = engine.submitAssignment(boMap, submitter, pkg, "Nothing", "ActionSubmit", null, null);
        assertEquals(0, none.getBizProcInfos().length);
        engine.setProcessDefEnable(ADMIN, "pdSub", false);
        none = engine.submitAssignment(boMap, submitter, pkg, func, "ActionSubmit", null, null);
        assertFalse(none.isSuccess());
        assertNull(none.getBizProcInfos());
        assertNull(process(billId));
        // Enabling by the definition object and disabling by its id string reach the same
        // definition.
        engine.setProcessDefEnable(ADMIN, def, true);
        assertTrue(engine.submitAssignment(boMap, submitter, pkg, func, "ActionSubmit", null, null).isSuccess());
        assertEquals("approve", engine.checkAssignmentInfo(billId, approver).getActDefId());
        // pdSub2 and pdSub3 both sit on `FUNC` plus "Sub2", so that submit finds two business
        // processes.
        deploy("Sub2", new String[0], approverPerson);
        HostProcesses.deploy(admin, HostProcesses.twoStep("pdSub3", FUNC + "Sub2", "ActionSubmit", new String[0], approverPerson));
        assertEquals(2, engine.submitAssignment(boMap, submitter, pkg, func + "2", "ActionSubmit", null, null).getBizProcInfos().length);

        String created = bill(5), direct = bill(5);
        // `createProcInst` starts synchronously and returns the instance id; the direct-create
        // event below goes through the queue, so its task is polled for.
        String procInstId = engine.createProcInst(submitter, "pdSub", "submit", created);
        assertEquals(procInstId, process(created).getProcInstId());
        engine.putEventQueue(new WfDirectCreateProcessEvent("pdSub", submitter, direct));
        for (int i = 0; i < 500 && engine.checkAssignmentInfo(direct, approver) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("approve", engine.checkAssignmentInfo(direct, approver).getActDefId());
    }

    /** A started process's approval task for the user. */
    static AssignmentInfo started(String suffix, String billId, String userId) throws Exception {
        // Starts synchronously on the submitter's "submit" step and returns the named user's task,
        // or null if that user has none.
        engine.createProcInst(submitter, "pd" + suffix, "submit", billId);
        return engine.checkAssignmentInfo(billId, userId);
    }

    static Object field(AssignmentInfo task, String name) throws Exception {
        return engine.getProcessInst(task.getProcInstId()).getProcessContext().getDataFieldValue(name);
    }

    static String state(AssignmentInfo task) throws Exception {
        return engine.getProcessInstMeta(task.getProcInstId()).getState();
    }

    @Test
    public void tasksAreSubmittedByEventBatchOrVirtuallyOnceWithMergeAndKickBackVariables() throws Exception {
        ProcessDef def = deploy("Task", new String[0], approverPerson);
        // Adds the merge-approve attribute to the definition object and an EDIT UI status to its
        // approve step, after the definition was deployed.
        def.getExtendedAttributes().add(new ExtendedAttributeDef("autoMergeApprove", "true"));
        def.getActivityDef("approve").getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("customUIStatus", "EDIT"));
        String b1 = bill(1), b2 = bill(2), b3 = bill(3);
        AssignmentInfo t1 = started("Task", b1, approver), t2 = started("Task", b2, approver), t3 = started("Task", b3, approver);
        // Another user's event for the task is refused and never queued.
        WfBizEvent foreign = new WfBizEvent(BOSUuid.create("WFBIZEVT").toString(), b1, FUNC + "Task", "ActionSubmit", approver2,
                t1.getAssignmentId());
        try {
            engine.putEventQueue(foreign);
            fail();
        } catch (WfException e) {
            assertTrue(e.getMessage().contains("isn't required performer"));
        }
        for (int i = 0; i < 50 && WfBizEventHandler.existBizEventInJob(admin, foreign.getId()); i++) {
            Thread.sleep(10);
        }
        assertEquals("open.running", state(t1));

        WfBizEvent submit = new WfBizEvent(BOSUuid.create("WFBIZEVT").toString(), b1, FUNC + "Task", "ActionSubmit", approver,
                t1.getAssignmentId());
        // Both extended properties, the designated performer under "$next" and the last locale,
        // end up as stored context rows, hence the count of 2.
        submit.putExtendProperty("DesignateNextActivityPerformerWhenSubmit", java.util.Collections.singletonMap("$next", approver2));
        submit.putExtendProperty("lastRealLocale", Locale.GERMAN);
        engine.putEventQueue(submit);
        for (int i = 0; i < 500 && WfBizEventHandler.existBizEventInJob(admin, submit.getId()); i++) {
            Thread.sleep(10);
        }
        assertEquals("closed.completed", state(t1));
        assertEquals("approve", field(t1, "activityName"));
        // What the engine put into the context is stored.
        assertEquals(2L, ((Number) one("select count(*) from T_WFR_PROCCONTEXT where FPROCINSTID = ? and FNAME in ('$next', 'lastRealLocale')",
                t1.getProcInstId())).longValue());
        // A completed task: the event is ignored, the queue refuses it.
        engine.acceptEvent(submit);
        try {
            engine.putEventQueue(submit);
            fail();
        } catch (MissMatchParticipantException e) {
            assertTrue(e.getMessage().contains("state:4"));
        }

        // A batch maps bill id to task and returns one result per entry.
        Map batch = new HashMap();
        batch.put(b2, t2);
        assertTrue(engine.submitAssignment(batch, approver)[0].isSuccess());
        assertEquals("closed.completed", state(t2));
        assertEquals(t2.getAssignmentId(), field(t2, "$billLastUpdatedAssignId"));
        assertEquals(approver, field(t2, "$autoapprovepersonid"));
        // A second submit of the completed task changes nothing.
        Object activities = one("select count(*) from T_WFR_ACTINST where FPROCINSTID = ?", t2.getProcInstId());
        try {
            engine.submitAssignment(batch, approver);
        } catch (Exception refused) {
        }
        assertEquals(activities, one("select count(*) from T_WFR_ACTINST where FPROCINSTID = ?", t2.getProcInstId()));

        // The kick-back flag must be stored to the database before the virtual submit; afterwards
        // the flag and the last-updated task id are gone and only a time is left.
        ProcessContext pc = engine.getProcessInst(t3.getProcInstId()).getProcessContext();
        pc.putDataFieldValue("$isKickBack", "true");
        pc.storeToDb();
        assertTrue(engine.virtualSubmitAssignment(t3.getAssignmentId()).isSuccess());
        assertEquals("closed.completed", state(t3));
        assertNull(field(t3, "$billLastUpdatedAssignId"));
        assertNull(field(t3, "$isKickBack"));
        assertTrue(field(t3, "$billLastUpdatedTime") instanceof java.util.Date);
    }

    @Test
    public void aCountersignByPercentWritesItsResultOnlyWhenTheShareIsReached() throws Exception {
        // Two approvers with a 60% share: one pass is 1 of 2, 50%, so no result is written; the
        // second makes 2 of 2, 100%, and completes the step.
        ProcessDef def = deploy("Sign", new String[0], approverPerson, approver2Person);
        def.getActivityDef("approve").getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("countersign", "true"));
        def.getActivityDef("approve").getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("signPercent", "0.6"));
        String passed = bill(1), refused = bill(2);
        AssignmentInfo a = started("Sign", passed, approver), b = engine.checkAssignmentInfo(passed, approver2);
        approve(approver, a, ApproveResult.PASS);
        assertNull("1 of 2 is below 60%", field(a, "approveResult"));
        assertEquals("open.running", state(a));
        approve(approver2, b, ApproveResult.PASS);
        assertEquals("true", String.valueOf(field(a, "approveResult")));
        assertEquals("closed.completed", state(a));

        a = started("Sign", refused, approver);
        b = engine.checkAssignmentInfo(refused, approver2);
        // A refusal is written at once, and a later pass from the other approver leaves it false.
        approve(approver, a, ApproveResult.NOT_PASS);
        assertEquals("a first refusal is written", "false", String.valueOf(field(a, "approveResult")));
        approve(approver2, b, ApproveResult.PASS);
        assertEquals("false", String.valueOf(field(a, "approveResult")));
        assertEquals("closed.completed", state(a));

        // A countersign review whose outputs come from the bill alone (no approval) writes them.
        ProcessDef own = new ProcessDef("pdSignBill", "pdSignBill", 1);
        ApplicationDef app = new ApplicationDef("signBill", new FunctionObjectInfo(FUNC + "SignBill", null));
        app.setOperation("ActionSubmit");
        own.getApplications().add(app);
        StartActivityDef start = new StartActivityDef("start", "start");
        ManpowerActivityDef submit = new ManpowerActivityDef("submit", "submit", app);
        ManpowerActivityDef review = new ManpowerActivityDef("review", "review", app);
        review.getParticipants().addAll(Arrays.asList(approverPerson, approver2Person));
        review.getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("countersign", "true"));
        // With two reviewers and a 50% share, one submit (1 of 2) reaches it.
        review.getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("signPercent", "0.5"));
        EndActivityDef end = new EndActivityDef("end", "end");
        own.getActivities().addAll(Arrays.asList(start, submit, review, end));
        // The transitions are built only for their effect on the two activities; the objects are
        // not kept.
        new TransitionDef(start, submit);
        new TransitionDef(submit, review);
        new TransitionDef(review, end);
        DataFieldDef number = new DataFieldDef("billNumber", "billNumber", BasicType.STRING, false);
        own.getDataFields().add(number);
        app.getFormalParameters().add(new FormalParameterDef("number", "number", 0, FormalParameterMode.OUT, BasicType.STRING, BILL_TYPE));
        review.getActualParameters().add(new ActualParameterDef(number, null));
        HostProcesses.deploy(admin, own);
        String counted = bill(3);
        // `started()` prefixes "pd", so this starts pdSignBill.
        a = started("SignBill", counted, approver);
        Map batch = new HashMap();
        batch.put(counted, a);
        assertTrue(engine.submitAssignment(batch, approver)[0].isSuccess());
        assertEquals(one("select FNUMBER from T_TEST_BILL where FID = ?", counted), field(a, "billNumber"));
    }

    @Test
    public void definitionsAndInstancesAreAdministered() throws Exception {
        ProcessDef def = deploy("Adm", new String[0], approverPerson);
        assertTrue(WfEngine.getFlowDescription(def).contains("submit -> approve"));
        String b1 = bill(1), b2 = bill(2), b3 = bill(3), b4 = bill(4);
        AssignmentInfo t1 = started("Adm", b1, approver), t2 = started("Adm", b2, approver);
        AssignmentInfo t3 = started("Adm", b3, approver), t4 = started("Adm", b4, approver);
        // A logical delete ends in "closed.deleted" and a terminate in "closed.terminated"; both
        // leave the open task in state 5.
        engine.deleteProcInst(t1.getProcInstId());
        assertEquals("closed.deleted", state(t1));
        engine.batchTerminate(new String[] { t2.getProcInstId() });
        assertEquals("closed.terminated", state(t2));
        for (AssignmentInfo t : new AssignmentInfo[] { t1, t2 }) {
            assertEquals("task cancelled", 5, ((Number) one("select FSTATE from T_WFR_ASSIGN where FASSIGNID = ?", t.getAssignmentId())).intValue());
        }
        // Physical deletes remove the instance and its assignment rows, so neither the meta nor a
        // task is found.
        engine.deletePhysicsProcInst(t3.getProcInstId());
        engine.batchPhysicsDelete(new String[] { t4.getProcInstId() });
        for (AssignmentInfo t : new AssignmentInfo[] { t3, t4 }) {
            assertNull(engine.getProcessInstMeta(t.getProcInstId()));
            assertNull(one("select FASSIGNID from T_WFR_ASSIGN where FPROCINSTID = ?", t.getProcInstId()));
        }
        // Unregistering the bill unlinks it from its terminated instance, so no instance is found
        // for it.
        engine.unregistProcessBizObj(b2);
        assertNull(process(b2));

        // Links the event "billSaved" to pdAdm; the link is stored as a row keyed by the event id.
        EventProcMetaInfo link = new EventProcMetaInfo();
        link.put("eventId", "billSaved");
        link.put("procDefId", "pdAdm");
        engine.setEventProcRelation(new EventProcMetaInfo[] { link });
        assertEquals("pdAdm", one("select FPROCDEFID from T_WFR_EVENTPROCRELATION where FEVENTID = 'billSaved'"));
    }
}
