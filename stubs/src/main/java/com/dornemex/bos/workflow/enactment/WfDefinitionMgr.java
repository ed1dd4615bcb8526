package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ProcessDef;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's definition manager of an engine: the process definitions deployed
 * (built in Java by the host part) by hash, each recorded in T_WFD_PROCESSDEF with its enable
 * flag; the definitions scheduled to start by timer.
 */
public class WfDefinitionMgr {
    private final WfEngine engine;
    private final Map<String, ProcessDef> byHash = new java.util.LinkedHashMap<String, ProcessDef>();
    private final Map<String, Integer> lastVersion = new HashMap<String, Integer>();
    private final Set<String> scheduled = new HashSet<String>();

    public WfDefinitionMgr(WfEngine engine) {
        this.engine = engine;
    }

    /** Host part: deploys a definition version, enabled. */
    public synchronized void deploy(ProcessDef def) throws WfException {
        try {
            engine.getStoreManager().update("delete from T_WFD_PROCESSDEF where FPROCDEFID = ?", def.getID());
            engine.getStoreManager().update("insert into T_WFD_PROCESSDEF (FPROCDEFID, FNAME, FENABLE) values (?, ?, 1)",
                    def.getID(), def.getName(null));
        } catch (SQLException e) {
            throw new WfException(e);
        }
        byHash.put(def.getHashValue(), def);
        Integer last = lastVersion.get(def.getID());
        if (last == null || last.intValue() < def.getInnerVersion()) {
            lastVersion.put(def.getID(), Integer.valueOf(def.getInnerVersion()));
        }
    }

    public synchronized ProcessDef getProcessDef(String hash) throws WfException {
        ProcessDef def = byHash.get(hash);
        if (def == null) {
            throw new WfException("process definition not deployed: " + hash);
        }
        return def;
    }

    public synchronized ProcessDef getProcessDef(String procDefId, int innerVersion) throws WfException {
        for (ProcessDef def : byHash.values()) {
            if (def.getID().equals(procDefId) && def.getInnerVersion() == innerVersion) {
                return def;
            }
        }
        throw new WfException("process definition not deployed: " + procDefId + " version " + innerVersion);
    }

    public synchronized int getProcessDefLastVersionNumber(String procDefId) throws WfException {
        Integer last = lastVersion.get(procDefId);
        if (last == null) {
            throw new WfException("process definition not deployed: " + procDefId);
        }
        return last.intValue();
    }

    /** The last deployed version of each definition. */
    public synchronized java.util.List<ProcessDef> getLastProcessDefs() {
        java.util.List<ProcessDef> defs = new java.util.ArrayList<ProcessDef>();
        for (ProcessDef def : byHash.values()) {
            if (lastVersion.get(def.getID()).intValue() == def.getInnerVersion()) {
                defs.add(def);
            }
        }
        return defs;
    }

    boolean isEnabled(String procDefId) throws WfException {
        try (java.sql.Connection cn = com.dornemex.bos.workflow.util.WfDbUtil.getConnection(engine.context());
             java.sql.PreparedStatement ps = cn.prepareStatement("select FENABLE from T_WFD_PROCESSDEF where FPROCDEFID = ?")) {
            ps.setString(1, procDefId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) == 1;
            }
        } catch (SQLException e) {
            throw new WfException(e);
        }
    }

    /** Enabling a definition schedules its timer start; disabling drops it. */
    public synchronized void scheduleProcess(ProcessDef def, Date startTime, boolean enable) {
        if (enable) {
            scheduled.add(def.getID());
        } else {
            scheduled.remove(def.getID());
        }
    }
}
