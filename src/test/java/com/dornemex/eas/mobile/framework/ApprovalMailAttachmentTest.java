/*
 * Checks that EmailApproveAttachmentBrige hands the bill's files to an approval mail only for a
 * mailed task whose activity has permission mode 11. task() deploys a one-activity process
 * definition and inserts process, activity and assignment rows that point at the bill, plus a
 * mail-approve agent row when asked. attach() stores one file and links it to the bill. The
 * expected result is one file for a mailed mode-11 task, and null for an unmailed task, for mode
 * 10 or for an empty task ID.
 */
package com.dornemex.eas.mobile.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.extended.ApproveActivityDef;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.handler.EmailApproveAttachmentBrige;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

import org.junit.Test;

/** J18 second half: the bill's files ride along with an approval mail. */
public class ApprovalMailAttachmentTest {
    /**
     * nanoTime gives each test instance its own data center.
     */
    final Context ctx = new Context(null, "eas", "approvemail" + System.nanoTime(), Locale.ENGLISH);
    final String bill = BOSUuid.create("ABCD1234").toString();

    void sql(String sql, Object... args) throws Exception {
        int[] types = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            // Maps byte[] to VARBINARY, Timestamp to TIMESTAMP and everything else to VARCHAR; the
            // task state below is written as a literal for that reason.
            types[i] = args[i] instanceof byte[] ? Types.VARBINARY : args[i] instanceof Timestamp ? Types.TIMESTAMP : Types.VARCHAR;
        }
        SQL.executeUpdate(ctx, sql, types, args);
    }

    /** A task of an approval activity (permission mode given) on the bill; mailed when mailed is true. */
    String task(String mode, boolean mailed) throws Exception {
        // Each mode gets its own definition name, and every BOSUuid.create call yields new IDs, so
        // the tasks do not collide.
        String def = "leave" + mode, task = BOSUuid.create("B4A1F9C2").toString(), proc = BOSUuid.create("C4A1F9C2").toString(), act = BOSUuid.create("A4A1F9C2").toString();
        ApproveActivityDef approve = new ApproveActivityDef("approve", "Approve", new ApplicationDef("app", null));
        approve.getActivityHeader().getExtendedAttributes().add(new ExtendedAttributeDef("permissionMode", mode));
        ProcessDef process = new ProcessDef(def, "Leave", 1);
        process.getActivities().add(approve);
        WfEngine.getEngine(ctx).getDefinitionMgr().deploy(process);
        sql("insert into T_WFR_PROCINST (FPROCINSTID, FPROCDEFID, FPROCDEFHASHVALUE, FSTATE) values (?, ?, ?, 'open.running')",
                proc, def, process.getHashValue());
        sql("insert into T_WFR_ACTINST (FACTINSTID, FPROCINSTID, FACTDEFID, FSTATE) values (?, ?, 'approve', 'open.running')", act, proc);
        sql("insert into T_WFR_ASSIGN (FASSIGNID, FPROCINSTID, FACTINSTID, FACTDEFID, FPROCDEFHASHVALUE, FBIZOBJID, FSTATE)"
                + " values (?, ?, ?, 'approve', ?, ?, 1)", task, proc, act, process.getHashValue(), bill);
        if (mailed) {
            sql("insert into T_WFR_MAILAPPROVEAGENT (FID, FASSIGNID) values (?, ?)", BOSUuid.create("D4A1F9C2").toString(), task);
        }
        return task;
    }

    void attach(String name, String created) throws Exception {
        String id = BOSUuid.create("B5F0D4C1").toString();
        byte[] file = (name + " text").getBytes();
        // The size is written into the SQL text rather than bound, so the helper needs only
        // string, binary and timestamp types.
        sql("insert into T_BAS_ATTACHMENT (FID, FNAME, FSIMPLENAME, FFILE, FSIZEINBYTE, FCREATETIME) values (?, ?, 'txt', ?, "
                + file.length + ", ?)", id, name, file, Timestamp.valueOf(created));
        sql("insert into T_BAS_BOATTCHASSO (FID, FBOID, FATTACHMENT) values (?, ?, ?)", BOSUuid.create("B5F0D4C2").toString(), bill, id);
    }

    @Test
    public void noFilesForOtherTasksOrModeTen() throws Exception {
        attach("plan", "2024-05-01 10:00:00");
        EmailApproveAttachmentBrige bridge = new EmailApproveAttachmentBrige();
        // The single file attached above must come back for a mailed mode-11 task.
        assertEquals(1, bridge.KDMessageAttachments(ctx, task("11", true)).length);
        assertNull(bridge.KDMessageAttachments(ctx, task("11", false)));
        assertNull(bridge.KDMessageAttachments(ctx, task("10", true)));
        assertNull(bridge.KDMessageAttachments(ctx, ""));
    }
}
