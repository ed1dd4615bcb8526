/*
 * Builds a fresh test data center per instance for the message tests, with its own engine, a
 * deployed approval definition and one bill. The bill has lines and parts registered as entries.
 * The constructor must finish before any helper runs, since every helper uses its ais name and
 * engine. Tests then write rows through sql, start a process with process, add an activity with
 * activity and read what was sent with messages. The def, approve, msg and sms fields are shared,
 * so a test's settings on msg or sms apply to the activity the engine loads afterwards.
 */
package com.dornemex.bos.workflow.enactment.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.metadata.function.FunctionObjectInfo;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.AssignmentMessage;
import com.dornemex.bos.workflow.define.BasicType;
import com.dornemex.bos.workflow.define.DataFieldDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.enhanced.EMessage;
import com.dornemex.bos.workflow.define.extended.ApproveActivityDef;
import com.dornemex.bos.workflow.enactment.ProcessContext;
import com.dornemex.bos.workflow.enactment.WfActivity;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.host.HostDb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Test help: a data center with an engine, an approval process definition, its rows and a bill. */
final class MsgWorld {
    /**
     * Object type of the test bill; the constructor maps it to T_TEST_BILL so bill fields like
     * bill.number resolve against that table.
     */
    static final BOSObjectType BILL = new BOSObjectType("1A2B3C4D");
    /**
     * Counter guarded by the class lock; with nanoTime it gives each instance its own data center
     * name, so tests do not see each other's rows.
     */
    private static int next;

    final String ais;
    final Context ctx;
    final WfEngine engine;
    final ProcessDef def = new ProcessDef("proc1", "Expense", 1);
    final ApproveActivityDef approve;
    final AssignmentMessage msg = new AssignmentMessage();
    final EMessage sms = new EMessage();
    final String billId = BOSUuid.create(BILL).toString();

    MsgWorld() throws Exception {
        synchronized (MsgWorld.class) {
            ais = "msg" + (++next) + "_" + System.nanoTime();
        }
        // Context for the admin user in this world's data center; the engine is obtained for it
        // below.
        ctx = new Context(new ObjectUuidPK("admin"), "eas", ais, Locale.CHINA);
        ORMappingDAO.registerTable(BILL, "T_TEST_BILL");
        sql("create table if not exists T_TEST_BILL (FID varchar(44) primary key, FNUMBER varchar(80), FAMOUNT int, FBIZDATE timestamp, FCU varchar(44))");
        // The bill has number EX-7, amount 300 and a date at midnight, the values the message
        // tests expect to see rendered.
        sql("insert into T_TEST_BILL values (?, 'EX-7', 300, '2024-03-01 00:00:00', ?)", billId, BOSUuid.create("011AE0C3").toString());
        // Its lines, each with its parts.
        sql("create table if not exists T_TEST_LINE (FID varchar(44), FPARENTID varchar(44), FSEQ int)");
        sql("create table if not exists T_TEST_PART (FID varchar(44), FPARENTID varchar(44), FSEQ int, FNAME varchar(80))");
        // Registers bill.lines as rows of T_TEST_LINE whose FPARENTID is the bill id, and
        // lines.parts as rows of T_TEST_PART under each line, which is what makes a path like
        // bill.lines.parts.name resolve.
        ORMappingDAO.registerEntries(BILL, "lines", "T_TEST_LINE", "FPARENTID");
        ORMappingDAO.registerEntries("T_TEST_LINE", "parts", "T_TEST_PART", "FPARENTID");
        // Three users, each with a person; u1, Ann, is the initiator that process() writes.
        sql("insert into T_PM_USER (FID, FNAME, FPERSONID) values ('u1', 'Ann', 'pe1'), ('u2', 'Bob', 'pe2'), ('u3', 'Cid', 'pe3')");
        // The approve activity runs this application, so its function and operation are the ones a
        // task of this definition carries.
        ApplicationDef app = new ApplicationDef("app1", new FunctionObjectInfo("com.acme.expense.ExpenseEditUI", "Expense"));
        app.setOperation("ActionAudit");
        approve = new ApproveActivityDef("act1", "Approve", app);
        approve.setMessage(msg);
        approve.setEMessage(sms);
        def.getApplications().add(app);
        def.getActivities().add(new com.dornemex.bos.workflow.define.StartActivityDef("start", "start"));
        def.getActivities().add(approve);
        // The data field named bill has type BIZOBJ; process() stores the bill id in it.
        def.getDataFields().add(new DataFieldDef("d1", "bill", BasicType.BIZOBJ, false));
        engine = WfEngine.getEngine(ctx);
        // The definition is deployed before any process row refers to its id and hash value.
        engine.getDefinitionMgr().deploy(def);
    }

    /**
     * Opens a connection per call and binds args to the ? marks in order, counting from 1.
     */
    void sql(String sql, Object... args) throws Exception {
        try (Connection cn = HostDb.getConnection(ais); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Each row becomes a map keyed by the lower-cased column label, in column order; a Clob value
     * is read back as a String so the headers compare as text.
     */
    List<Map<String, Object>> rows(String sql, Object... args) throws Exception {
        try (Connection cn = HostDb.getConnection(ais); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        Object v = rs.getObject(c);
                        row.put(rs.getMetaData().getColumnLabel(c).toLowerCase(), v instanceof java.sql.Clob ? rs.getString(c) : v);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** The headers of each message in the message center, oldest first. */
    List<Map<String, String>> messages() throws Exception {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        // Messages come back oldest first, each as its headers mapped name to value.
        for (Map<String, Object> m : rows("select FID from T_BAS_MESSAGE order by FCREATEDTIME")) {
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (Map<String, Object> h : rows("select FNAME, FVALUE from T_BAS_MESSAGEHEADER where FMSGID = ?", m.get("fid"))) {
                headers.put((String) h.get("fname"), (String) h.get("fvalue"));
            }
            out.add(headers);
        }
        return out;
    }

    /** A running process of the definition, started by u1, holding the bill, with these variables. */
    ProcessContext process(String procInstId, Object... vars) throws Exception {
        // Records the definition's id and hash value with inner version 1, started by u1 (Ann) and
        // running; the engine loads the process from this row below.
        sql("insert into T_WFR_PROCINST (FPROCINSTID, FPROCDEFID, FPROCDEFHASHVALUE, FPROCDEFINNERVERSION, FINITIATORID,"
                + " FINITIATORNAME, FSTATE) values (?, ?, ?, 1, 'u1', 'Ann', 'open.running')", procInstId, def.getID(), def.getHashValue());
        // Holding row id is the process id plus "b", so several processes in one world get
        // distinct ids.
        sql("insert into T_WFR_PROCINSTBIZOBJ (FID, FPROCINSTID, FBIZOBJID, FORGID) values (?, ?, ?, 'org1')", procInstId + "b", procInstId, billId);
        ProcessContext pc = engine.getProcessInst(procInstId).getProcessContext();
        // The bill is set first, so a pair in vars naming bill overrides it: ("bill", null) leaves
        // the field empty. vars must alternate name and value; an odd length fails on vars[i + 1].
        pc.setDataFieldValue("bill", billId);
        for (int i = 0; i < vars.length; i += 2) {
            pc.setDataFieldValue((String) vars[i], vars[i + 1]);
        }
        // Writes the variables back so later reads of the process see them.
        pc.storeToDb();
        return pc;
    }

    /** A task of u on the bill, as the engine creates it. */
    com.dornemex.bos.workflow.AssignmentInfo task(String id, String userId) {
        // Filled with the bill of this world and the package, function and operation split from
        // the approve application's ExpenseEditUI class and ActionAudit.
        com.dornemex.bos.workflow.AssignmentInfo a = new com.dornemex.bos.workflow.AssignmentInfo();
        a.put("assignId", id);
        a.put("personUserId", userId);
        a.put("bizObjId", billId);
        a.put("bizPackage", "com.acme.expense");
        a.put("bizFunction", "ExpenseEditUI");
        a.put("bizOperation", "ActionAudit");
        return a;
    }

    WfActivity activity(String actInstId, String procInstId, String actDefId, String state, String preActInsts) throws Exception {
        // Writes the activity row with the given predecessors, then has the engine load it, so the
        // returned activity reflects the stored state.
        sql("insert into T_WFR_ACTINST (FACTINSTID, FPROCINSTID, FACTDEFID, FSTATE, FPREACTINSTS, FCREATEDTIME)"
                + " values (?, ?, ?, ?, ?, current_timestamp)", actInstId, procInstId, actDefId, state, preActInsts);
        return engine.getActivityInst(actInstId);
    }
}
