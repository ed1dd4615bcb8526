/*
 * Each test gets a fresh data center holding two process definitions. The first is pkg.sub
 * Leave.kdwf with lock status 0, held by user u3 and authored by n9. The second is pkg.other
 * Trip.kdwf with lock status 1, no holder, and author n1. The tests grant owners through
 * processEmpowerment, narrow them through deleteProcessOwnersByUserId, and read them back by
 * process or by user number. They check the owner lists, the permission and lock rows in the
 * database, and the errors raised for null, empty or malformed input.
 */
package com.dornemex.bos.workflow.enactment;

import static org.junit.Assert.*;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.bos.workflow.participant.PersonAllInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** J10: who may design which process, kept in T_WFD_WFDESIGNERPERMISSION and T_WFD_PROCESSDEF. */
public class WfEngineDesignerPermissionTest {
    /**
     * Package "pkg.sub" plus file "Leave.kdwf", which matches the first row inserted in rows.
     */
    static final String PROC = "pkg.sub.Leave.kdwf";
    String ais;
    WfEngine engine;

    @Before
    public void rows() throws Exception {
        ais = EngineDb.newAis("design");
        engine = WfEngine.getEngine(EngineDb.context(ais));
        EngineDb.sql(ais, "insert into T_WFD_PROCESSDEF (FPACKAGENAME, FFILENAME, FLOCKSTATUS, FUSERID, FPROCDEFTYPE, FAUTHORID)"
                + " values ('pkg.sub', 'Leave.kdwf', 0, 'u3', 'NORMAL', 'n9'), ('pkg.other', 'Trip.kdwf', 1, null, 'NORMAL', 'n1')");
    }

    /**
     * A mutable copy of the items, passed to the engine as a raw ArrayList.
     */
    static ArrayList list(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    static PersonAllInfo owner(String userId, String number) {
        // The person carries the user id and number, and the number is repeated for PersonAllInfo.
        return new PersonAllInfo(new Person(userId, null, number), number);
    }

    @Test
    public void empowermentAddsOwnersOnce() throws Exception {
        engine.processEmpowerment(list(PROC), list(owner("u1", "n1"), owner("u2", "n2")));
        // Granting u1 again keeps one u1, and u2 from the first call stays, so owners are only
        // added, never replaced.
        engine.processEmpowerment(list(PROC), list(owner("u1", "n1")));
        assertEquals(Arrays.asList("u1", "u2"), engine.getProcessOwnersByProcessName(PROC));
        // Exactly one permission row holds u2 with number n2, so the number is stored next to the
        // id.
        assertEquals(1, EngineDb.count(ais, "select FUSERNUMBER from T_WFD_WFDESIGNERPERMISSION where FUSERID = 'u2' and FUSERNUMBER = 'n2'"));
        try {
            engine.processEmpowerment(null, list());
            fail();
        } catch (WfException e) {
            assertTrue(e.getMessage().contains("can't be null"));
        }
        try {
            // An empty process name is rejected with the same "can't be null" text as a null list.
            engine.getProcessOwnersByProcessName("");
            fail();
        } catch (WfException e) {
            assertTrue(e.getMessage().contains("can't be null"));
        }
    }

    @Test
    public void deletingOwnersUnlocksAProcessWhoseHolderIsNoLongerOwner() throws Exception {
        engine.processEmpowerment(list(PROC), list(owner("u1", "n1"), owner("u2", "n2"), owner("u3", "n3")));
        engine.deleteProcessOwnersByUserId(PROC, list("u1", "u3"));
        // The id list names the owners that remain: u2 is gone while u1 and u3 stay.
        assertEquals(Arrays.asList("u1", "u3"), engine.getProcessOwnersByProcessName(PROC));
        // With holder u3 still an owner, the Leave row keeps lock status 0.
        assertEquals(1, EngineDb.count(ais, "select 1 from T_WFD_PROCESSDEF where FFILENAME = 'Leave.kdwf' and FLOCKSTATUS = 0"));

        engine.deleteProcessOwnersByUserId(PROC, list("u1"));
        assertEquals(Arrays.asList("u1"), engine.getProcessOwnersByProcessName(PROC));
        // Once u3 is no longer an owner, the Leave row's lock status becomes 1.
        assertEquals(1, EngineDb.count(ais, "select 1 from T_WFD_PROCESSDEF where FFILENAME = 'Leave.kdwf' and FLOCKSTATUS = 1"));

        // An empty list leaves the process with no owners at all.
        engine.deleteProcessOwnersByUserId(PROC, list());
        assertTrue(engine.getProcessOwnersByProcessName(PROC).isEmpty());
        try {
            engine.deleteProcessOwnersByUserId(PROC, null);
            fail();
        } catch (WfException e) {
            assertTrue(e.getMessage().contains("ownerIds can't be null"));
        }
        try {
            // A name without dots fails with StringIndexOutOfBoundsException, not WfException.
            engine.deleteProcessOwnersByUserId("Leave", list());
            fail();
        } catch (StringIndexOutOfBoundsException e) {
            // a process name needs package, file and extension
        }
    }

    @Test
    public void processNamesOfAUser() throws Exception {
        engine.processEmpowerment(list(PROC), list(owner("u1", "n1")));
        // "administrator" gets both processes, in the order Leave then Trip.
        assertEquals(Arrays.asList(PROC, "pkg.other.Trip.kdwf"), engine.getProcessNamesByUserNumber("administrator"));
        // n1 owns Leave through empowerment and is the author number on the Trip row; both come
        // back.
        assertEquals(Arrays.asList(PROC, "pkg.other.Trip.kdwf"), engine.getProcessNamesByUserNumber("n1"));
        // n5 neither owns nor authored any process, so the result is empty rather than an error.
        assertTrue(engine.getProcessNamesByUserNumber("n5").isEmpty());
        try {
            engine.getProcessNamesByUserNumber(null);
            fail();
        } catch (WfException e) {
            assertTrue(e.getMessage().contains("userNumber can't be null"));
        }
    }
}
