package com.dornemex.bos.workflow.enactment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.biz.WfBizEvent;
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
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** J7, J8, J11: processes started for bills, their tasks submitted, definitions and instances administered. */
public class WfEngineProcessTest {
    static final String BILL_TYPE = "5B1C0A77";
    static final String FUNC = "com.test.app.BillEditUIFunction";
    static String ais;
    static Context admin;
    static WfEngine engine;
    static String submitter, approver, approver2, approverPerson, approver2Person, noPerson;
    static int seq;

    @BeforeClass
    public static void setUp() throws Exception {
        ais = "proc" + System.nanoTime();
        admin = new Context(new ObjectUuidPK("00000000-0000-0000-0000-00000000000013B7DE7F"), "eas", ais, Locale.CHINA);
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
}
