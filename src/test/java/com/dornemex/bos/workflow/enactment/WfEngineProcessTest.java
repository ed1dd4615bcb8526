package com.dornemex.bos.workflow.enactment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.SubmitAssignResult;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.biz.WfDirectCreateProcessEvent;
import com.dornemex.bos.workflow.define.ConditionDef;
import com.dornemex.bos.workflow.define.ConditionType;
import com.dornemex.bos.workflow.define.ExpressionDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.engine.core.thread.WfBizEventHandler;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.eas.base.multiapprove.ApproveResult;
import com.dornemex.eas.base.multiapprove.MultiApproveFactory;
import com.dornemex.eas.base.multiapprove.MultiApproveInfo;
import com.dornemex.host.HostDb;
import com.dornemex.host.HostProcesses;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** J7, J8, J11: processes started for bills, their tasks submitted, definitions and instances administered. */
public class WfEngineProcessTest {
    static final String BILL_TYPE = "5B1C0A77";
    static final String FUNC = "com.test.app.BillEditUIFunction";
    static final String ADMIN = "00000000-0000-0000-0000-00000000000013B7DE7F";
    static String ais;
    static Context admin;
    static WfEngine engine;
    static String submitter, approver, approver2, approverPerson, approver2Person, noPerson;
    static int seq;

    @BeforeClass
    public static void setUp() throws Exception {
        ais = "proc" + System.nanoTime();
        admin = new Context(new ObjectUuidPK(ADMIN), "eas", ais, Locale.CHINA);
        engine = WfEngine.getEngine(admin);
        sql("create table T_TEST_BILL (FID varchar(44), FNUMBER varchar(40), FAMOUNT int, FCU varchar(44))");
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
        sql("insert into T_PM_USER (FID, FNUMBER, FNAME, FPERSONID) values (?,?,?,?)", id, "u" + ++seq, "user" + seq, person);
        return id;
    }

    static String bill(int amount) throws Exception {
        String id = BOSUuid.create(BILL_TYPE).toString();
        sql("insert into T_TEST_BILL (FID, FNUMBER, FAMOUNT, FCU) values (?,?,?,?)", id, "B" + ++seq, amount,
                BOSUuid.create("011AE0C3").toString());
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
        ProcessDef def = HostProcesses.twoStep("pd" + suffix, FUNC + suffix, "ActionSubmit", starters, approvers);
        HostProcesses.deploy(admin, def);
        return def;
    }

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
        return found.length == 0 ? null : found[found.length - 1];
    }

    @Test
    public void twoStepProcessRunsFromBillEventToEnd() throws Exception {
        deploy("E2E", new String[0], approverPerson);
        String billId = bill(100);
        WfBizEvent event = new WfBizEvent(BOSUuid.create("WFBIZEVT").toString(), billId, FUNC + "E2E", "ActionSubmit",
                submitter, null);
        engine.putEventQueue(event);
        for (int i = 0; i < 500 && WfBizEventHandler.existBizEventInJob(admin, event.getId()); i++) {
            Thread.sleep(10);
        }
        ProcessInstInfo proc = process(billId);
        assertEquals("open.running", proc.getState());
        assertEquals(submitter, proc.getInitiatorId());
        AssignmentInfo task = engine.checkAssignmentInfo(billId, approver);
        assertEquals("approve", task.getActDefId());
        assertEquals("submitter's task completed", 4, ((Number) one(
                "select FSTATE from T_WFR_ASSIGN where FPROCINSTID = ? and FPERSONUSERID = ?", proc.getProcInstId(), submitter)).intValue());
        assertEquals("提交", one("select FRESULT from T_WFR_OPTION where FBILLID = ?", billId));

        approve(approver, task, ApproveResult.PASS);

        assertEquals("closed.completed", process(billId).getState());
        ProcessContext pc = engine.getProcessInst(proc.getProcInstId()).getProcessContext();
        assertEquals("true", String.valueOf(pc.getDataFieldValue("approveResult")));
        assertEquals("approve", pc.getDataFieldValue("activityName"));
        assertEquals("pdE2E", pc.getDataFieldValue("processName"));
        assertEquals(approver, ((Person[]) pc.getDataFieldValue("performers"))[0].getUserId());
        assertEquals(task.getAssignmentId(), pc.getDataFieldValue("$LAST_PROCESSED_ASSIGN$"));
        assertTrue(one("select FCONTROLUNITID from T_WFR_PROCINST where FPROCINSTID = ?", proc.getProcInstId()) != null);
    }

    static WfBizEvent event(String billId, String func, String userId, boolean ctrlShiftAlt) {
        WfBizEvent e = new WfBizEvent(BOSUuid.create("WFBIZEVT").toString(), billId, func, "ActionSubmit", userId, null);
        if (ctrlShiftAlt) {
            e.putExtendProperty("CTRL_SHIFT_ALT", "true");
        }
        return e;
    }

    /** The refusal message of a CTRL_SHIFT_ALT start. */
    static String refusal(String billId, String func, String userId) throws Exception {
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
        assertNull(refusal(big, FUNC + "Cond", unknown));
        assertEquals("找不到当前用户可发起的流程，请检查各流程定义第一个人工节点的参与人和任务。", refusal(big, FUNC + "Cond", noPerson));
        assertEquals("找不到当前用户可发起的流程，请检查各流程定义第一个人工节点的参与人和任务。", refusal(big, FUNC + "None", submitter));
        assertEquals("流程定义的启动条件与单据不匹配，请检查流程定义开始节点的出口连接上的条件。", refusal(small, FUNC + "Cond", submitter));

        engine.acceptEvent(event(big, FUNC + "Cond", submitter, false));
        String first = process(big).getProcInstId();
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
        ProcessDef def = deploy("Role", new String[] { submitter, approver2Person }, approverPerson);
        String role = BOSUuid.create("3A5D6E80").toString();
        def.getStartActivity().getOutgoingTransitions().get(0).getCondition().setConditionType(ConditionType.CONDITION);
        def.getStartActivity().getOutgoingTransitions().get(0).getCondition().setOrgRole(role, "cu", true);
        String member = bill(1), other = bill(1);
        sql("insert into T_WFR_ROLEMEMBER (FROLEID, FMEMBERID) select ?, FCU from T_TEST_BILL where FID = ?", role, member);
        engine.acceptEvent(event(other, FUNC + "Role", submitter, false));
        engine.acceptEvent(event(member, FUNC + "Role", approver, false));
        assertNull(process(other));
        assertNull(process(member));
        // The starters name the user or its person.
        engine.acceptEvent(event(member, FUNC + "Role", submitter, false));
        assertEquals(submitter, process(member).getInitiatorId());
        String second = bill(1);
        sql("insert into T_WFR_ROLEMEMBER (FROLEID, FMEMBERID) select ?, FCU from T_TEST_BILL where FID = ?", role, second);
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
        assertFalse(engine.submitAssignment(boMap, BOSUuid.create("13B7DE7F").toString(), pkg, func, "ActionSubmit", null, null).isSuccess());
        SubmitAssignResult none = engine.submitAssignment(boMap, submitter, pkg, "Nothing", "ActionSubmit", null, null);
        assertEquals(0, none.getBizProcInfos().length);
        engine.setProcessDefEnable(ADMIN, "pdSub", false);
        none = engine.submitAssignment(boMap, submitter, pkg, func, "ActionSubmit", null, null);
        assertFalse(none.isSuccess());
        assertNull(none.getBizProcInfos());
        assertNull(process(billId));
        engine.setProcessDefEnable(ADMIN, def, true);
        assertTrue(engine.submitAssignment(boMap, submitter, pkg, func, "ActionSubmit", null, null).isSuccess());
        assertEquals("approve", engine.checkAssignmentInfo(billId, approver).getActDefId());
        deploy("Sub2", new String[0], approverPerson);
        HostProcesses.deploy(admin, HostProcesses.twoStep("pdSub3", FUNC + "Sub2", "ActionSubmit", new String[0], approverPerson));
        assertEquals(2, engine.submitAssignment(boMap, submitter, pkg, func + "2", "ActionSubmit", null, null).getBizProcInfos().length);

        String created = bill(5), direct = bill(5);
        String procInstId = engine.createProcInst(submitter, "pdSub", "submit", created);
        assertEquals(procInstId, process(created).getProcInstId());
        engine.putEventQueue(new WfDirectCreateProcessEvent("pdSub", submitter, direct));
        for (int i = 0; i < 500 && engine.checkAssignmentInfo(direct, approver) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("approve", engine.checkAssignmentInfo(direct, approver).getActDefId());
    }
}
