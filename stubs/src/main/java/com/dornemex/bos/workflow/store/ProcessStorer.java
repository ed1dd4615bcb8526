package com.dornemex.bos.workflow.store;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.metas.ProcInstBizObjInfo;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.host.EntityTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's process instance storer: instances are rows of T_WFR_PROCINST (one
 * table for open and closed ones), the bills a process holds are rows of T_WFR_PROCINSTBIZOBJ,
 * the enable flag of a definition is T_WFD_PROCESSDEF.FENABLE.
 */
public class ProcessStorer {
    static final EntityTable<ProcessInstInfo> TABLE =
            new EntityTable<ProcessInstInfo>("T_WFR_PROCINST", ProcessInstInfo.class, "FPROCINSTID");
    static final EntityTable<ProcInstBizObjInfo> BIZOBJ =
            new EntityTable<ProcInstBizObjInfo>("T_WFR_PROCINSTBIZOBJ", ProcInstBizObjInfo.class);

    private final StoreManager store;

    ProcessStorer(StoreManager store) {
        this.store = store;
    }

    public ProcessInstInfo getProcessInstance(String procInstId) throws SQLException, DataAccessException {
        ProcessInstInfo[] found = find(" where FPROCINSTID = ?", procInstId);
        return found.length == 0 ? null : found[0];
    }

    public ProcessInstInfo[] getProcessInstance(String[] procInstIds, boolean queryHistory)
            throws SQLException, DataAccessException {
        List<ProcessInstInfo> found = new ArrayList<ProcessInstInfo>();
        for (String id : procInstIds) {
            ProcessInstInfo info = getProcessInstance(id);
            if (info != null) {
                found.add(info);
            }
        }
        return found.toArray(new ProcessInstInfo[0]);
    }

    /** The first maxReturn instances (oldest first) whose state starts with the given one. */
    public ProcessInstInfo[] getAllProcessInstances(int maxReturn, String state) throws SQLException, DataAccessException {
        ProcessInstInfo[] found = find(" where FSTATE like ? order by FCREATEDTIME", state + "%");
        return maxReturn < found.length ? java.util.Arrays.copyOf(found, maxReturn) : found;
    }

    public ProcessInstInfo[] getProcessInstancesByProcDefId(String procDefId) throws SQLException, DataAccessException {
        return find(" where FPROCDEFID = ? order by FCREATEDTIME", procDefId);
    }

    public ProcessInstInfo[] getProcessInstancesByProcDefId(String procDefId, String[] selector)
            throws SQLException, DataAccessException {
        return getProcessInstancesByProcDefId(procDefId);
    }

    public ProcessInstInfo[] getProcessInstanceByHoldedObjectId(String bizObjId) throws SQLException, DataAccessException {
        return find(" where FPROCINSTID in (select FPROCINSTID from T_WFR_PROCINSTBIZOBJ where FBIZOBJID = ?)"
                + " order by FCREATEDTIME", bizObjId);
    }

    public ProcessInstInfo[] getProcessInstancesByParentProcInstId(String parentId) throws SQLException, DataAccessException {
        return find(" where FPARENTPROCINSTID = ? order by FCREATEDTIME", parentId);
    }

    public ProcessInstInfo[] getProcessInstInfoByInitiator(String initiatorId) throws SQLException, DataAccessException {
        return find(" where FINITIATORID = ? order by FCREATEDTIME", initiatorId);
    }

    public ProcInstBizObjInfo getProcInstBizObjInfoByBoId(String boId) {
        try {
            List<ProcInstBizObjInfo> found = BIZOBJ.find(store.getEngine().context(), " where FBIZOBJID = ?", boId);
            return found.isEmpty() ? null : found.get(0);
        } catch (BOSException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setProcessDefEnable(String procDefId, boolean enable) throws SQLException, DataAccessException {
        store.update("update T_WFD_PROCESSDEF set FENABLE = ? where FPROCDEFID = ?", enable ? 1 : 0, procDefId);
    }

    public void unregistProcessBizObj(String bizObjId) throws DataAccessException, SQLException {
        store.update("delete from T_WFR_PROCINSTBIZOBJ where FBIZOBJID = ?", bizObjId);
    }

    /** Drops the bill's start records that never got a process instance. */
    public void cleanTempBizProcRelation(String bizObjId) throws WfException {
        try {
            store.update("delete from T_WFR_PROINSTBIZOBJRELATION where FBIZOBJID = ? and FPROCINSTID is null", bizObjId);
        } catch (SQLException e) {
            throw new WfException(e);
        }
    }

    public void batchTerminate(String[] procInstIds) throws SQLException {
        for (String id : procInstIds) {
            store.update("update T_WFR_PROCINST set FSTATE = 'closed.terminated' where FPROCINSTID = ? and FSTATE like 'open%'", id);
            cancelOpenTasks(id);
        }
    }

    /** The open tasks of a closed process are cancelled. */
    public void cancelOpenTasks(String procInstId) throws SQLException {
        store.update("update T_WFR_ASSIGN set FSTATE = ? where FPROCINSTID = ? and FSTATE in (?,?,?)",
                WfAssignmentState.CANCELED.getValue(), procInstId, WfAssignmentState.ASSIGNED.getValue(),
                WfAssignmentState.ACCEPTED.getValue(), WfAssignmentState.PROCESSING.getValue());
    }

    public void batchPhysicsDelete(String[] procInstIds) throws SQLException {
        String[] tables = { "T_WFR_ASSIGN", "T_WFR_ASSIGNHST", "T_WFR_ACTINST", "T_WFR_ACTINSTHST",
                "T_WFR_PROCINSTBIZOBJ", "T_WFR_PROCCONTEXT", "T_WFR_PROCINST" };
        for (String id : procInstIds) {
            for (String table : tables) {
                store.update("delete from " + table + " where FPROCINSTID = ?", id);
            }
        }
    }

    private ProcessInstInfo[] find(String filter, Object... args) throws DataAccessException {
        try {
            return TABLE.find(store.getEngine().context(), filter, args).toArray(new ProcessInstInfo[0]);
        } catch (BOSException e) {
            throw new DataAccessException(e);
        }
    }
}
