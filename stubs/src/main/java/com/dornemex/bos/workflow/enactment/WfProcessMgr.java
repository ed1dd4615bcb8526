package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.participant.Person;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Stand-in for the host's manager of one deployed process definition version: its enable flag
 * (the manager is its own data), and its instances in T_WFR_PROCINST.
 */
public class WfProcessMgr {
    private final WfEngine engine;
    private final ProcessDef processDef;
    private boolean enable;

    public WfProcessMgr(WfEngine engine, ProcessDef processDef) throws WfException {
        this.engine = engine;
        this.processDef = processDef;
        this.enable = engine.getDefinitionMgr().isEnabled(processDef.getID());
    }

    public ProcessDef getProcessDef() {
        return processDef;
    }

    public WfProcessMgr getData() {
        return this;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /** A new instance row (not yet running) started by the person, under a parent if given. */
    public WfProcess createProcess(String parentProcInstId, Person person) throws WfException {
        ProcessInstInfo info = new ProcessInstInfo();
        info.put("procInstId", BOSUuid.create(ProcessInstInfo.TYPE).toString());
        info.put("procDefId", processDef.getID());
        info.put("procDefHashValue", processDef.getHashValue());
        info.put("procDefInnerVersion", Integer.valueOf(processDef.getInnerVersion()));
        info.put("parentProcInstId", parentProcInstId);
        info.put("initiatorId", person == null ? null : person.getUserId());
        info.put("initiatorName", person == null ? null : person.getName());
        info.put("state", "open.not_running.not_started");
        info.put("createdTime", new Timestamp(System.currentTimeMillis()));
        try {
            engine.getStoreManager().update("insert into T_WFR_PROCINST (FPROCINSTID, FPROCDEFID, FPROCDEFHASHVALUE,"
                    + " FPROCDEFINNERVERSION, FPARENTPROCINSTID, FINITIATORID, FINITIATORNAME, FSTATE, FCREATEDTIME)"
                    + " values (?,?,?,?,?,?,?,?,?)",
                    info.get("procInstId"), info.get("procDefId"), info.get("procDefHashValue"), info.get("procDefInnerVersion"),
                    parentProcInstId, info.get("initiatorId"), info.get("initiatorName"), info.get("state"), info.get("createdTime"));
        } catch (SQLException e) {
            throw new WfException(e);
        }
        return engine.getProcessInst((String) info.get("procInstId"));
    }

    /** The instance's subject is the definition's name. */
    public void processProcessTopic(WfProcess procInst) throws WfException {
        try {
            engine.getStoreManager().update("update T_WFR_PROCINST set FSUBJECT = ? where FPROCINSTID = ?",
                    processDef.getName(Locale.getDefault()), procInst.getId());
        } catch (SQLException e) {
            throw new WfException(e);
        }
    }

    /** Marks the instance deleted; its rows stay, its open tasks are cancelled. */
    public void deleteProcessInst(String procInstId) throws SQLException, WfException {
        engine.getStoreManager().update("update T_WFR_PROCINST set FSTATE = 'closed.deleted' where FPROCINSTID = ?", procInstId);
        engine.getStoreManager().getProcessStorer().cancelOpenTasks(procInstId);
    }

    /** Removes the instance and its rows. */
    public void deletePhysicsProcessInst(String procInstId) throws SQLException, WfException {
        engine.getStoreManager().getProcessStorer().batchPhysicsDelete(new String[] { procInstId });
    }
}
