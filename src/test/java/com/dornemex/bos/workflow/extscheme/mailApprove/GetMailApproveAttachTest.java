/*
 * Checks GetMailApproveAttach.doIt. For an assignment id it returns the attachments of that
 * assignment's bill, oldest first. It returns null when the assignment has no mail-approval agent,
 * does not exist, or its bill has no attachments. A class-wide setup writes agents, assignments
 * and attachments into a new in-memory database, which both tests only read.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.eas.base.attachment.AttachmentCollection;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GetMailApproveAttachTest {

    static Context ctx;
    static final String BILL = BOSUuid.create("ABCD1234").toString();
    static final String BARE_BILL = BOSUuid.create("ABCD1234").toString();

    @BeforeClass
    public static void setUp() throws Exception {
        // A name unique per run and DB_CLOSE_DELAY=-1 keep one in-memory database alive across
        // connections for the whole class.
        System.setProperty("host.db.url", "jdbc:h2:mem:mailattach-" + System.nanoTime() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        ctx = new Context(null, "eas", "mailattach", Locale.ENGLISH);
        // "gone" gets an agent but no assignment, "plain" gets an assignment but no agent, and
        // "bare" has both but its bill has no attachments.
        for (String assign : new String[] { "mail", "gone", "bare" }) {
            sql("insert into T_WFR_MAILAPPROVEAGENT (FID, FASSIGNID) values (?, ?)", "agent-" + assign, assign);
        }
        sql("insert into T_WFR_ASSIGN (FASSIGNID, FBIZOBJID) values (?, ?)", "mail", BILL);
        sql("insert into T_WFR_ASSIGN (FASSIGNID, FBIZOBJID) values (?, ?)", "plain", BILL);
        sql("insert into T_WFR_ASSIGN (FASSIGNID, FBIZOBJID) values (?, ?)", "bare", BARE_BILL);
        attach(BILL, "newer", "2024-05-02 10:00:00");
        attach(BILL, "older", "2024-05-01 10:00:00");
        // An attachment on a third bill, which must not be counted for BILL.
        attach(BOSUuid.create("ABCD1234").toString(), "other bill", "2024-04-01 10:00:00");
    }

    @AfterClass
    public static void tearDown() {
        System.clearProperty("host.db.url");
    }

    static void sql(String sql, Object... args) throws BOSException {
        int[] types = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            // Byte arrays bind as VARBINARY and timestamps as TIMESTAMP; any other argument binds
            // as VARCHAR.
            types[i] = args[i] instanceof byte[] ? Types.VARBINARY : args[i] instanceof Timestamp ? Types.TIMESTAMP : Types.VARCHAR;
        }
        SQL.executeUpdate(ctx, sql, types, args);
    }

    static void attach(String bill, String name, String created) throws BOSException {
        String id = BOSUuid.create("B5F0D4C1").toString();
        // Each attachment's content is its name's bytes, and an association row ties it to the
        // bill.
        sql("insert into T_BAS_ATTACHMENT (FID, FNAME, FSIMPLENAME, FFILE, FCREATETIME) values (?, ?, ?, ?, ?)",
                id, name, "txt", name.getBytes(), Timestamp.valueOf(created));
        sql("insert into T_BAS_BOATTCHASSO (FID, FBOID, FATTACHMENT) values (?, ?, ?)",
                BOSUuid.create("B5F0D4C2").toString(), bill, id);
    }

    @Test
    public void mailApprovalGivesTheBillsAttachmentsOldestFirst() throws Exception {
        // Attachments are inserted newer first but returned older first, so the order follows
        // creation time, not insertion order.
        AttachmentCollection attachments = GetMailApproveAttach.doIt(ctx, "mail");
        assertEquals(2, attachments.size());
        assertEquals("older", attachments.get(0).getName());
        assertEquals("newer", attachments.get(1).getName());
        assertArrayEquals("older".getBytes(), attachments.get(0).getFile());
    }

    @Test
    public void nothingWithoutMailApprovalTaskOrAttachments() throws Exception {
        assertNull(GetMailApproveAttach.doIt(ctx, "plain"));
        assertNull(GetMailApproveAttach.doIt(ctx, "gone"));
        assertNull(GetMailApproveAttach.doIt(ctx, "bare"));
    }
}
