package com.dornemex.bos.workflow.store;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.metas.AssignCollection;
import com.dornemex.bos.workflow.metas.AssignInfo;
import com.dornemex.bos.workflow.metas.DataTypeEnum;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.host.EntityTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's task (work item) storer: current tasks are rows of T_WFR_ASSIGN,
 * finished ones of T_WFR_ASSIGNHST (key FASSIGNID), oldest first. An active task is assigned or
 * accepted; its bill ids (FBIZOBJID) and business function (FBIZPACKAGE, FBIZFUNCTION,
 * FBIZOPERATION) identify it for a bill.
 */
public class WorkItemStorer {
    static final EntityTable<AssignmentInfo> TABLE =
            new EntityTable<AssignmentInfo>("T_WFR_ASSIGN", AssignmentInfo.class, "FASSIGNID");
    private static final EntityTable<AssignmentInfo> HISTORY =
            new EntityTable<AssignmentInfo>("T_WFR_ASSIGNHST", AssignmentInfo.class, "FASSIGNID");
    private static final EntityTable<AssignInfo> ENTITY =
            new EntityTable<AssignInfo>("T_WFR_ASSIGN", AssignInfo.class, "FASSIGNID");
    private static final String ACTIVE = " and FSTATE in (" + WfAssignmentState.ASSIGNED.getValue() + ","
            + WfAssignmentState.ACCEPTED.getValue() + ")";

    private final StoreManager store;

    WorkItemStorer(StoreManager store) {
        this.store = store;
    }

    public AssignCollection getAllAssignInfoCollection(String oql) throws BOSException {
        AssignCollection result = new AssignCollection();
        for (AssignInfo info : ENTITY.getCollection(store.getEngine().context(), oql)) {
            result.addObject(info);
        }
        return result;
    }

    public AssignmentInfo getWorkItem(String assignId) throws SQLException, BOSException {
        AssignmentInfo[] found = find(DataTypeEnum.ALL, " where FASSIGNID = ?", assignId);
        return found.length == 0 ? null : found[0];
    }

    public AssignmentInfo getWorkItem(String assignId, String[] selectors) throws SQLException, BOSException {
        return getWorkItem(assignId);
    }

    /** Stores a new task. */
    public void addWorkItem(AssignmentInfo info) throws BOSException {
        TABLE.addnew(store.getEngine().context(), info);
    }

    public boolean exist(String assignId) throws WfException {
        try {
            return TABLE.exists(store.getEngine().context(), new com.dornemex.bos.dao.ormapping.ObjectUuidPK(assignId));
        } catch (BOSException e) {
            throw new WfException(e);
        }
    }

    public AssignmentInfo[] getWorkItemListByOwnerId(String ownerId) throws SQLException, BOSException {
        return find(DataTypeEnum.NORMAL, " where FPERSONUSERID = ?", ownerId);
    }

    public AssignmentInfo[] getWorkItemListByActInstId(String actInstId) throws SQLException, BOSException {
        return getWorkItemListByActInstId(actInstId, DataTypeEnum.NORMAL);
    }

    public AssignmentInfo[] getWorkItemListByActInstId(String actInstId, DataTypeEnum type) throws SQLException, BOSException {
        return find(type, " where FACTINSTID = ?", actInstId);
    }

    public AssignmentInfo[] getWorkItemListByProcInstId(String procInstId) throws SQLException, BOSException {
        return getWorkItemListByProcInstId(procInstId, DataTypeEnum.NORMAL);
    }

    public AssignmentInfo[] getWorkItemListByProcInstId(String procInstId, DataTypeEnum type) throws SQLException, BOSException {
        return find(type, " where FPROCINSTID = ?", procInstId);
    }

    public AssignmentInfo[] getWorkItemListByIds(String[] ids, DataTypeEnum type, String[] selectors)
            throws SQLException, BOSException {
        List<AssignmentInfo> found = new ArrayList<AssignmentInfo>();
        for (String id : ids) {
            found.addAll(java.util.Arrays.asList(find(type, " where FASSIGNID = ?", id)));
        }
        return found.toArray(new AssignmentInfo[0]);
    }

    public AssignmentInfo[] getWorkItemListByProcInstAndOwner(String procInstId, String ownerId)
            throws SQLException, BOSException {
        return find(DataTypeEnum.NORMAL, " where FPROCINSTID = ? and FPERSONUSERID = ?", procInstId, ownerId);
    }

    public AssignmentInfo[] getWorkItemListByProcInstAndOwner(String procInstId, String ownerId, WfAssignmentState state)
            throws SQLException, BOSException {
        return find(DataTypeEnum.ALL, " where FPROCINSTID = ? and FPERSONUSERID = ? and FSTATE = ?",
                procInstId, ownerId, Integer.valueOf(state.getValue()));
    }

    public AssignmentInfo[] getActivedWorkItemListByBizInfo(String bizObjId, String userId, String packageName,
            String functionName, String operation, String[] selectors) throws SQLException, BOSException {
        return find(DataTypeEnum.NORMAL, " where FBIZOBJID = ? and FPERSONUSERID = ? and FBIZPACKAGE = ?"
                + " and FBIZFUNCTION = ? and FBIZOPERATION = ?" + ACTIVE,
                bizObjId, userId, packageName, functionName, operation);
    }

    public AssignmentInfo[] getActivedWorkItemListByBizInfo(String bizObjId, String userId, String[] selectors)
            throws SQLException, BOSException {
        return find(DataTypeEnum.NORMAL, " where FBIZOBJID = ? and FPERSONUSERID = ?" + ACTIVE, bizObjId, userId);
    }

    public AssignmentInfo[] getActivedWorkItemListByBizInfo(String userId, String[] selectors)
            throws SQLException, BOSException {
        return find(DataTypeEnum.NORMAL, " where FPERSONUSERID = ?" + ACTIVE, userId);
    }

    /** For each bill, the ids of the user's active tasks on it for the business function. */
    public Map<String, List<String>> getCurrentAssignIds(Context ctx, String userId, String[] billIds,
            String packageName, String functionName, String operation) throws SQLException, BOSException {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        for (String billId : billIds) {
            List<String> ids = new ArrayList<String>();
            for (AssignmentInfo info : getActivedWorkItemListByBizInfo(billId, userId, packageName, functionName, operation, null)) {
                ids.add(info.getAssignmentId());
            }
            result.put(billId, ids);
        }
        return result;
    }

    private AssignmentInfo[] find(DataTypeEnum type, String filter, Object... args) throws BOSException {
        Context ctx = store.getEngine().context();
        List<AssignmentInfo> found = new ArrayList<AssignmentInfo>();
        if (!DataTypeEnum.HISTORY.equals(type)) {
            found.addAll(TABLE.find(ctx, filter + " order by FCREATEDTIME", args));
        }
        if (!DataTypeEnum.NORMAL.equals(type)) {
            found.addAll(HISTORY.find(ctx, filter + " order by FCREATEDTIME", args));
        }
        return found.toArray(new AssignmentInfo[0]);
    }
}
