/*
 * Checks that the workflow engine's read methods find processes, activities, tasks, users and
 * bills from rows written straight into one data center's tables. The rows are written once,
 * before any test runs, into the data center named by ais, and every test reads them through the
 * shared engine. They hold four processes linked parent to child, PP to PC to PG to PX. Activities
 * and tasks are split between live tables and history tables. Each assertion compares the ids a
 * query returns in order, so both table choice and row order are under test. Some tests add or
 * delete rows of their own.
 */
package com.dornemex.bos.workflow.enactment;

import static org.junit.Assert.*;

import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.metas.AssignInfo;
import com.dornemex.bos.workflow.metas.DataTypeEnum;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.participant.Person;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** J9: the engine reads the runtime data that rows in the data center's tables hold. */
public class WfEngineRuntimeDataTest {
    /**
     * Fresh ids per call: the assertions need U1 and U2 to differ even though they share a type
     * string, for example so that the initiator query for U2 returns PC and PG but not PP.
     */
    static final String U1 = id("13B7DE7F"), U2 = id("13B7DE7F"), P1 = id("80A8A8A8");
    /**
     * Four distinct process ids, made into a chain by the parent column in rows(): PP is the root,
     * PC its child, PG its grandchild and PX the last link.
     */
    static final String PP = id("3A5D6E7B"), PC = id("3A5D6E7B"), PG = id("3A5D6E7B"), PX = id("3A5D6E7B");
    /**
     * B1 and B2 are the bills; AUX is a second object that PP also holds, and the bill lookups are
     * expected to pass over it.
     */
    static final String B1 = id("0A1B2C3D"), B2 = id("0A1B2C3D"), AUX = id("63D30103");
    /**
     * Written into every task row; getCurrentAssignIds and checkAssignmentInfo only match tasks
     * carrying this package, function and operation.
     */
    static final String PKG = "com.x", FUNC = "BillEditUIFunction", OP = "submit";
    /**
     * Set once by rows() before any test; every SQL helper and the engine work on this data
     * center.
     */
    static String ais;
    static WfEngine engine;

    static String id(String type) {
        return BOSUuid.create(type).toString();
    }

    /**
     * Offset from now in minutes, with the product taken in long so a large count cannot overflow
     * int; at(-30) is thirty minutes ago, which gives PP the oldest creation time.
     */
    static Timestamp at(int minutes) {
        return new Timestamp(System.currentTimeMillis() + minutes * 60000L);
    }

    /**
     * Writes one task row into the live table T_WFR_ASSIGN or the history table T_WFR_ASSIGNHST.
     * Its creation time is t minutes from now, so the test can fix the order in which tasks come
     * back.
     */
    static void task(String table, String id, String proc, String act, String bill, String user, int state, int t)
            throws Exception {
        EngineDb.sql(ais, "insert into " + table + " (FASSIGNID, FPROCINSTID, FACTINSTID, FBIZOBJID, FPERSONUSERID, FSTATE,"
                + " FBIZPACKAGE, FBIZFUNCTION, FBIZOPERATION, FCREATEDTIME) values (?,?,?,?,?,?,?,?,?,?)",
                id, proc, act, bill, user, state, PKG, FUNC, OP, at(t));
    }

    /**
     * Runs once for the class, so the tests share these rows and the engine; rows a test adds
     * later stay visible to tests that run after it.
     */
    @BeforeClass
    public static void rows() throws Exception {
        ais = EngineDb.newAis("data");
        engine = WfEngine.getEngine(EngineDb.context(ais));
        // U1 is linked to person P1 and U2 to no person; getPersonsByProcessExecutor later
        // resolves PP's initiator U1 to P1.
        EngineDb.sql(ais, "insert into T_PM_USER (FID, FNUMBER, FNAME, FPERSONID) values (?, 'u001', 'Ann', ?), (?, 'u002', 'Bob', null)", U1, P1, U2);
        String proc = "insert into T_WFR_PROCINST (FPROCINSTID, FPROCDEFID, FPARENTPROCINSTID, FINITIATORID, FSTATE, FCREATEDTIME) values (?,?,?,?,?,?)";
        // Creation times of 30, 20, 10 and 5 minutes ago set the order PP, PC, PG, PX that the
        // list queries return; only PP and PG are open.
        EngineDb.sql(ais, proc, PP, "pdA", null, U1, "open.running", at(-30));
        EngineDb.sql(ais, proc, PC, "pdB", PP, U2, "closed.completed", at(-20));
        EngineDb.sql(ais, proc, PG, "pdB", PC, U2, "open.running", at(-10));
        EngineDb.sql(ais, proc, PX, "pdC", PG, U1, "closed.aborted", at(-5));
        // PP holds AUX before B1, yet getBizObjIdByProcessInstanceId(PP) is expected to give B1.
        EngineDb.sql(ais, "insert into T_WFR_PROCINSTBIZOBJ (FID, FPROCINSTID, FBIZOBJID) values ('h1', ?, ?), ('h2', ?, ?)", PP, AUX, PP, B1);
        // A reference row ties PC to B1, so getAllProcessInstancesByBizobjId(B1) answers PC from
        // this table rather than PP, which only holds B1.
        EngineDb.sql(ais, "insert into T_WFR_PROCINSTREF (FPROCINSTID, FREFID, FTYPE) values (?, ?, 1)", PC, B1);
        String act = " (FACTINSTID, FPROCINSTID, FACTDEFID, FSTATE, FCREATEDTIME) values (?,?,?,?,?)";
        // AC1 and AC3 are live while AC2 sits in the history table though still open, so queries
        // that reach history list it after the live rows.
        EngineDb.sql(ais, "insert into T_WFR_ACTINST" + act, "AC1", PP, "a1", "open.running", at(-29));
        EngineDb.sql(ais, "insert into T_WFR_ACTINST" + act, "AC3", PP, "a3", "closed.completed", at(-28));
        EngineDb.sql(ais, "insert into T_WFR_ACTINSTHST" + act, "AC2", PP, "a1", "open.running", at(-27));
        // A1 and A2 are two users' tasks on the same activity AC1 of PP; A3 is U1's task on PG for
        // bill B2; A0 is a history task of U1 on AC3.
        task("T_WFR_ASSIGN", "A1", PP, "AC1", B1, U1, 1, -29);
        task("T_WFR_ASSIGN", "A2", PP, "AC1", B1, U2, 2, -28);
        task("T_WFR_ASSIGN", "A3", PG, "AC9", B2, U1, 1, -9);
        task("T_WFR_ASSIGNHST", "A0", PP, "AC3", B1, U1, 4, -30);
    }

    static String[] ids(ProcessInstInfo[] infos) {
        String[] ids = new String[infos.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = infos[i].getProcInstId();
        }
        return ids;
    }

    static String[] ids(ActivityInstInfo[] infos) {
        String[] ids = new String[infos.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = infos[i].getActInstId();
        }
        return ids;
    }

    static String[] ids(AssignmentInfo[] infos) {
        String[] ids = new String[infos.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = infos[i].getAssignmentId();
        }
        return ids;
    }

    @Test
    public void processInstances() throws Exception {
        assertEquals("pdA", engine.getProcessInstMeta(PP).getProcDefId());
        assertArrayEquals(new String[] { PC, PG }, ids(engine.getProcessInstInfoByInitiator(U2)));
        assertArrayEquals(new String[] { PC, PG }, ids(engine.getProcessInstancesByProcDefId("pdB")));
        assertArrayEquals(new String[] { PC }, ids(engine.getProcessInstancesByParentProcInstId(PP)));
        assertArrayEquals(new String[] { PP }, ids(engine.getProcessInstanceByHoldedObjectId(B1)));
        // The first argument caps the rows: with 1 only the oldest open process, PP, comes back;
        // with 10 both open ones, PP then PG.
        assertArrayEquals(new String[] { PP }, ids(engine.getAllProcessInstances(1, "open")));
        assertArrayEquals(new String[] { PP, PG }, ids(engine.getAllProcessInstances(10, "open")));
        // by bill: the reference table first, else the bill's tasks; nothing gives null
        assertArrayEquals(new String[] { PC }, ids(engine.getAllProcessInstancesByBizobjId(B1)));
        // B2 has no reference row, so the lookup falls back to its tasks: A3 belongs to PG.
        assertArrayEquals(new String[] { PG }, ids(engine.getAllProcessInstancesByBizobjId(B2)));
        // A new bill id with neither a reference row nor tasks gives null, not an empty array.
        assertNull(engine.getAllProcessInstancesByBizobjId(id("0A1B2C3D")));
        assertEquals(PP, engine.getProcInstBizObjInfoByBoId(B1).getProcInstId());
    }

    @Test
    public void billOfAProcessWalksUpItsParentsAndSkipsAuxiliaryData() throws Exception {
        // PG and PX hold no object rows; PX is expected to report B2, the same bill as its parent
        // PG, and PC to report B1 like its parent PP.
        assertEquals(B1, engine.getBizObjIdByProcessInstanceId(PP));
        assertEquals(B2, engine.getBizObjIdByProcessInstanceId(PG));
        assertEquals(B2, engine.getBizObjIdByProcessInstanceId(PX));
        assertEquals(B1, engine.getBizObjIdByProcessInstanceId(PC));
        try {
            // An empty id is refused with a WfException whose message speaks of null.
            engine.getBizObjIdByProcessInstanceId("");
            fail();
        } catch (WfException e) {
            assertTrue(e.getMessage().contains("instId can't be null"));
        }
    }

    @Test
    public void activityInstances() throws Exception {
        assertEquals("a1", engine.getActInstMetaById("AC2").getActDefId());
        // Live rows AC1 and AC3 come before the history row AC2.
        assertArrayEquals(new String[] { "AC1", "AC3", "AC2" }, ids(engine.getActInstMetaArrayByProcInstId(PP)));
        // true reaches the history table and adds AC2; false keeps to live rows.
        assertArrayEquals(new String[] { "AC1", "AC2" }, ids(engine.getActInstMetaByDefId("a1", PP, true)));
        assertArrayEquals(new String[] { "AC1" }, ids(engine.getActInstMetaByDefId("a1", PP, false)));
        // The state "closed" matches the stored value closed.completed.
        assertArrayEquals(new String[] { "AC3" }, ids(engine.getActInstMetaArrayByProcInstIdAndActInstState(PP, "closed")));
        // Open activities come from both tables: live AC1 and history AC2.
        assertEquals(Arrays.asList("AC1", "AC2"), engine.getOpenedActivityByProcInstId(PP));
        assertEquals("open.running", engine.getActivityInst("AC1").state());
    }

    @Test
    public void assignments() throws Exception {
        // Only live tasks are listed; U1's history task A0 is left out.
        assertArrayEquals(new String[] { "A1", "A3" }, ids(engine.getAssignmentByOwerId(U1)));
        assertArrayEquals(new String[] { "A1", "A2" }, ids(engine.getAssignmentByActInstId("AC1")));
        assertArrayEquals(new String[] { "A0" }, ids(engine.getAllAssignmentByActInstId("AC3")));
        assertArrayEquals(new String[] { "A1", "A2" }, ids(engine.getAssignmentByProcInstId(PP)));
        // Live tasks A1 and A2 first, then history task A0.
        assertArrayEquals(new String[] { "A1", "A2", "A0" }, ids(engine.getAssignmentAllByProcInstId(PP)));
        // Results follow the order of the requested ids; ALL reaches the history row A0, while
        // NORMAL keeps only the live A1.
        assertArrayEquals(new String[] { "A0", "A1" }, ids(engine.getWorkItemListByIds(new String[] { "A0", "A1" }, DataTypeEnum.ALL)));
        assertArrayEquals(new String[] { "A1" }, ids(engine.getWorkItemListByIds(new String[] { "A0", "A1" }, DataTypeEnum.NORMAL, null)));
        assertArrayEquals(new String[] { "A1" }, ids(engine.getAssignmentByProcInstAndOwner(PP, U1)));
        // Filtering by the completed state finds U1's history task A0 on PP instead of the live
        // A1.
        assertArrayEquals(new String[] { "A0" }, ids(engine.getAssignmentByProcInstAndOwner(PP, U1, WfAssignmentState.COMPLETED)));
        assertEquals(WfAssignmentState.ACCEPTED, engine.getAssignmentInfo("A2", null).getState());
        assertEquals(PP, engine.getAssignment("A1").getProcInstId());
        // Maps each requested bill to the ids of U1's live tasks on it that match PKG, FUNC and
        // OP: B1 gives A1 and B2 gives A3.
        Map<String, List<String>> current = engine.getCurrentAssignIds(engine.context(), U1, new String[] { B1, B2 }, PKG, FUNC, OP);
        assertEquals(Arrays.asList("A1"), current.get(B1));
        assertEquals(Arrays.asList("A3"), current.get(B2));
        // the engine's own SQL on the task table finds the process of a bill through its tasks
        assertEquals(PP, ((AssignInfo) engine.getStoreManager().getWorkItemStorer()
                .getAllAssignInfoCollection("WHERE bizObjID ='" + B1 + "'").getObject(0)).getProcInstID().toString());
    }

    @Test
    public void checkTasksByBillAndUser() throws Exception {
        // Matches on bill, user, package, function and operation; the operation "audit" differs
        // from OP, so the next call finds nothing.
        assertEquals("A1", engine.checkAssignmentInfo(B1, U1, PKG, FUNC, OP, null).getAssignmentId());
        assertNull(engine.checkAssignmentInfo(B1, U1, PKG, FUNC, "audit", null));
        assertNull(engine.checkAssignmentInfo(null, U1));
        assertArrayEquals(new String[] { "A1", "A3" }, ids(engine.checkAssignmentInfos(U1)));
        // A known user on an unknown bill gives an empty array, while an unknown user alone gives
        // null.
        assertEquals(0, engine.checkAssignmentInfos(id("0A1B2C3D"), U1).length);
        assertNull(engine.checkAssignmentInfos(id("13B7DE7F")));
        // a task the engine loaded is found again from the buffer, and is gone once its row is gone
        String bill = id("0A1B2C3D");
        // A9 is written straight into the table, then loaded through getAssignment so the engine
        // holds it before checkAssignmentInfo is asked.
        task("T_WFR_ASSIGN", "A9", PP, "AC1", bill, U2, 1, 0);
        engine.getAssignment("A9");
        assertEquals("A9", engine.checkAssignmentInfo(bill, U2).getAssignmentId());
        EngineDb.sql(ais, "delete from T_WFR_ASSIGN where FASSIGNID = 'A9'");
        assertNull(engine.checkAssignmentInfo(bill, U2));
    }

    @Test
    public void usersPersonsDuplicateCommitAndQueue() throws Exception {
        assertEquals("u001", engine.getUserNumberByUserId(U1));
        assertNull(engine.getUserNumberByUserId(id("13B7DE7F")));
        try {
            engine.getUserNumberByUserId("");
            fail();
        } catch (WfException e) {
            assertTrue(e.getMessage().contains("id can't be null"));
        }
        // PP's initiator is U1, whose person row gives employee id P1.
        List persons = engine.getPersonsByProcessExecutor(PP, "initiator");
        assertEquals(P1, ((Person) persons.get(0)).getEmployeeId());
        assertEquals(U1, ((Person) engine.getPersonsByProcessExecutor(PP, "performer").get(0)).getUserId());

        // Rows are given by position: PP with B1 a minute ago and PG with B2 an hour ago; only the
        // recent B1 counts as a duplicate commit.
        EngineDb.sql(ais, "insert into T_WFR_PROINSTBIZOBJRELATION values (?, ?, ?), (?, ?, ?)", PP, B1, at(-1), PG, B2, at(-60));
        assertTrue(engine.selectProcessRecordForduplicateCommit(B1));
        assertFalse(engine.selectProcessRecordForduplicateCommit(B2));

        // A mutex row for PP puts PP's task A1 in the queue; A3 belongs to PG, which has no mutex
        // row.
        EngineDb.sql(ais, "insert into T_WFR_MUTEX (FMUTEX) values (?)", PP);
        assertTrue(engine.isAssignmentInQueue("A1"));
        assertFalse(engine.isAssignmentInQueue("A3"));
    }
}
