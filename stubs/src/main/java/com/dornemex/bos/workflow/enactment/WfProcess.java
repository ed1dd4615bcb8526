package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.participant.Person;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's process instance: its T_WFR_PROCINST row, its definition, its context
 * and the bills it holds (T_WFR_PROCINSTBIZOBJ) with their org units. Its meta is the row itself.
 */
public class WfProcess {
    private final WfEngine engine;
    private final ProcessInstInfo data;
    private ProcessContext processContext;

    public WfProcess(WfEngine engine, ProcessInstInfo data) {
        this.engine = engine;
        this.data = data;
    }

    public String getId() {
        return data.getProcInstId();
    }

    public ProcessInstInfo getData() {
        return data;
    }

    public ProcessInstInfo getProcessMeta() {
        return data;
    }

    public ProcessInstInfo getMeta() {
        return data;
    }

    public ProcessDef getDefinition() throws WfException {
        return engine.getProcessDef(data.getProcDefHashValue());
    }

    public synchronized ProcessContext getProcessContext() throws WfException {
        if (processContext == null) {
            processContext = new ProcessContext(engine, getId());
        }
        return processContext;
    }

    public String[] getBizObjIds() throws BOSException {
        List rows = SQL.executeQuery(engine.context(), "select FBIZOBJID from T_WFR_PROCINSTBIZOBJ where FPROCINSTID = ?",
                new int[] { Types.VARCHAR }, new Object[] { getId() });
        String[] ids = new String[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (String) ((Map) rows.get(i)).get("fbizobjid");
        }
        return ids;
    }

    /** Holds each bill (key) with its org unit (value) unless the process holds it already. */
    public void holdBizObj(Map boIdOrgIdMap) throws WfException {
        try {
            for (Iterator it = boIdOrgIdMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() instanceof String && engine.getStoreManager().update(
                        "update T_WFR_PROCINSTBIZOBJ set FORGID = ? where FPROCINSTID = ? and FBIZOBJID = ?",
                        e.getValue() == null ? null : e.getValue().toString(), getId(), e.getKey()) == 0) {
                    engine.getStoreManager().update("insert into T_WFR_PROCINSTBIZOBJ (FID, FPROCINSTID, FBIZOBJID, FORGID)"
                            + " values (?, ?, ?, ?)", java.util.UUID.randomUUID().toString(), getId(), e.getKey(),
                            e.getValue() == null ? null : e.getValue().toString());
                }
            }
        } catch (SQLException e) {
            throw new WfException(e);
        }
    }

    public void abort(String reason) throws WfException {
        try {
            engine.getStoreManager().update("update T_WFR_PROCINST set FSTATE = 'closed.aborted' where FPROCINSTID = ?", getId());
            data.setState("closed.aborted");
        } catch (SQLException e) {
            throw new WfException(e);
        }
    }

    /**
     * The persons of a process executor type: "initiator" (who started it) or "performer" (each
     * person who completed one of its tasks, once, in order).
     */
    public List getPersonsByProcessExecutor(String type) throws WfException {
        Set<String> userIds = new LinkedHashSet<String>();
        if ("initiator".equals(type)) {
            userIds.add(data.getInitiatorId());
        } else if ("performer".equals(type)) {
            for (AssignmentInfo info : engine.getAssignmentAllByProcInstId(getId())) {
                if (WfAssignmentState.COMPLETED.equals(info.getState())) {
                    userIds.add(info.getUserId());
                }
            }
        } else {
            throw new WfException("unknown process executor type: " + type);
        }
        List<Person> persons = new ArrayList<Person>();
        for (String userId : userIds) {
            persons.add(engine.getPariticipantProvider().getPersonByUserId(engine.context(), userId));
        }
        return persons;
    }

    /** Process execution is not part of this stand-in yet. */
    public void transInternal(WfActivity from, ActivityDef to, String group) throws WfException {
        throw new WfException("process execution is not in the stand-in yet");
    }

    /** Process execution is not part of this stand-in yet. */
    public void innerStartAndCommitFirstActivity(String eventId, String firstActDefId, Map boMap, String userId,
            Context ctx, Person person, Object[] parameters, Map extendProperties) throws WfException {
        throw new WfException("process execution is not in the stand-in yet");
    }

    public ProcessInstInfo getInstanceInfo() {
        return data;
    }

    /** The org unit with which the process holds the first of the bills (a comma list) that has one. */
    public String getOrgIdByHoldedBizObjId(String bizObjIds) throws WfException {
        if (bizObjIds == null) {
            return null;
        }
        try {
            for (String id : bizObjIds.split(",")) {
                List rows = SQL.executeQuery(engine.context(), "select FORGID from T_WFR_PROCINSTBIZOBJ where FPROCINSTID = ? and FBIZOBJID = ?",
                        new int[] { Types.VARCHAR, Types.VARCHAR }, new Object[] { getId(), id.trim() });
                for (Object row : rows) {
                    if (((Map) row).get("forgid") != null) {
                        return (String) ((Map) row).get("forgid");
                    }
                }
            }
        } catch (BOSException e) {
            throw new WfException(e);
        }
        return null;
    }

    /** The org unit id held by a process variable. */
    public String getOrgIdByVariable(String name) throws WfException {
        Object v = getProcessContext().getDataFieldValue(name);
        return v == null ? null : v.toString();
    }

    /** The org type held by a process variable. */
    public com.dornemex.util.enums.Enum getOrgTypeByVariable(String name) throws WfException {
        return (com.dornemex.util.enums.Enum) getProcessContext().getDataFieldValue(name);
    }

    /** The process's activity instances (history too) in a state, oldest first. */
    public List getActivitiesInState(com.dornemex.bos.workflow.metas.WfState state) throws WfException {
        List<WfActivity> found = new ArrayList<WfActivity>();
        for (com.dornemex.bos.workflow.ActivityInstInfo info : engine.getActInstMetaArrayByProcInstId(getId())) {
            if (state.getName().equals(info.getState())) {
                found.add(new WfActivity(engine, info));
            }
        }
        return found;
    }
}
