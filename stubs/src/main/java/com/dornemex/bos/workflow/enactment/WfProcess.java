package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.enactment.message.WfMessageUtil;
import com.dornemex.bos.workflow.metas.AssignInfo;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.bos.workflow.transaction.WfTxContext;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's process instance: its T_WFR_PROCINST row, its definition, its context
 * and the bills it holds (T_WFR_PROCINSTBIZOBJ) with their org units. Its meta is the row itself.
 * It runs plainly: it starts with its first activity and a task for the submitter, enters
 * activities (T_WFR_ACTINST) and creates their tasks (T_WFR_ASSIGN), and completes at its end
 * activity.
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

    /** Aborts the process; its open tasks are cancelled. */
    public void abort(String reason) throws WfException {
        try {
            engine.getStoreManager().update("update T_WFR_PROCINST set FSTATE = 'closed.aborted' where FPROCINSTID = ?", getId());
            data.setState("closed.aborted");
            engine.getStoreManager().getProcessStorer().cancelOpenTasks(getId());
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

    /** Who completed the task before the tasks being created (its name), set as each activity is entered. */
    private String priorPerformName;

    /**
     * Enters an activity from a completed manpower activity: a manpower activity gets a task for
     * each user of its participants, on the same bills, naming who completed the task before; an
     * end activity completes the process; any other activity is passed through its first outgoing
     * transition.
     */
    public void transInternal(WfActivity from, ActivityDef to, String group) throws WfException {
        WfActivity activity = createActivity(to, from);
        if (to instanceof ManpowerActivityDef) {
            List<Person> performers = new ArrayList<Person>();
            for (String id : ((ManpowerActivityDef) to).getParticipants()) {
                performers.addAll(personsOf(id));
            }
            if (performers.isEmpty()) {
                throw new WfException("no participant for activity " + to.getID());
            }
            WfAssignment[] done = from.getAssignmentsInState(WfAssignmentState.COMPLETED);
            priorPerformName = done.length == 0 ? null : engine.getPariticipantProvider()
                    .getPersonByUserId(engine.context(), done[0].getAssignmentInfo().getUserId()).getName();
            sendTaskMessages(activity, createAssignments(activity, performers,
                    from.assignments().get(0).getMeta().getBizObjectIds()));
        } else {
            activity.finish();
        }
    }

    /**
     * Starts the process: it holds the bills (the keys of boMap), runs, and its first activity
     * gets a task for the submitter, which is committed at once, so the process goes on.
     */
    public void innerStartAndCommitFirstActivity(String eventId, String firstActDefId, Map boMap, String userId,
            Context ctx, Person person, Object[] parameters, Map extendProperties) throws WfException {
        Map<String, String> bills = new LinkedHashMap<String, String>();
        for (Object key : boMap.keySet()) {
            bills.put(key.toString(), "");
        }
        holdBizObj(bills);
        setState("open.running");
        engine.increaseNewProcessInstCount();
        WfActivity first = createActivity(getDefinition().getActivityDef(firstActDefId), null);
        List<WfAssignment> tasks = createAssignments(first, java.util.Collections.singletonList(person),
                String.join(",", bills.keySet()));
        tasks.get(0).complete();
    }

    /**
     * As the host does for the new tasks of a manpower activity: their messages (mail, SMS, mail
     * approval) and creation events, raised in a workflow transaction whose commit hands the events
     * to the task handlers (an open transaction of the step is joined).
     */
    private void sendTaskMessages(WfActivity activity, List<WfAssignment> tasks) throws WfException {
        List<AssignmentInfo> infos = new ArrayList<AssignmentInfo>();
        for (WfAssignment task : tasks) {
            infos.add(task.getAssignmentInfo());
        }
        WfTxContext tx = WfTxContext.begin();
        try {
            WfMessageUtil.sendAssignMessage(activity, infos);
            for (AssignmentInfo info : infos) {
                WfMessageUtil.sendAssignCreationEvent(activity, info);
            }
        } catch (WfException | RuntimeException e) {
            tx.rollback();
            throw e;
        }
        tx.commit();
    }

    /** Reached its end activity. */
    void complete() throws WfException {
        setState("closed.completed");
        engine.increaseCompleteProcessInstCount();
    }

    private void setState(String state) throws WfException {
        try {
            engine.getStoreManager().update("update T_WFR_PROCINST set FSTATE = ? where FPROCINSTID = ?", state, getId());
            data.setState(state);
        } catch (SQLException e) {
            throw new WfException(e);
        }
    }

    /** A running instance of the definition, entered from the given instance (null: none). */
    private WfActivity createActivity(ActivityDef def, WfActivity from) throws WfException {
        ActivityInstInfo info = new ActivityInstInfo();
        info.put("actInstId", BOSUuid.create(ActivityInstInfo.TYPE).toString());
        info.put("procInstId", getId());
        info.put("actDefId", def.getID());
        info.put("state", "open.running");
        info.put("createdTime", new Timestamp(System.currentTimeMillis()));
        info.put("preActInsts", from == null ? null : from.getId());
        try {
            engine.getStoreManager().update("insert into T_WFR_ACTINST (FACTINSTID, FPROCINSTID, FACTDEFID, FSTATE,"
                    + " FCREATEDTIME, FPREACTINSTS) values (?,?,?,?,?,?)", info.get("actInstId"), getId(), def.getID(),
                    info.get("state"), info.get("createdTime"), info.get("preActInsts"));
        } catch (SQLException e) {
            throw new WfException(e);
        }
        return new WfActivity(engine, info);
    }

    /** The users of a participant: the user with that id, else the users bound to that person. */
    List<Person> personsOf(String id) throws WfException {
        try {
            List rows = SQL.executeQuery(engine.context(), "select FID from T_PM_USER where FID = ? or FPERSONID = ?",
                    new int[] { Types.VARCHAR, Types.VARCHAR }, new Object[] { id, id });
            List<Person> persons = new ArrayList<Person>();
            for (Object row : rows) {
                persons.add(engine.getPariticipantProvider().getPersonByUserId(engine.context(),
                        (String) ((Map) row).get("fid")));
            }
            return persons;
        } catch (BOSException e) {
            throw new WfException(e);
        }
    }

    /**
     * The host creates the tasks of a manpower activity here: one assigned task for each performer,
     * on the bills, for the business function and operation of the activity's application.
     */
    private List<WfAssignment> createAssignments(WfActivity activity, List<Person> performers, String bizObjIds)
            throws WfException {
        ManpowerActivityDef def = (ManpowerActivityDef) activity.getDefinition();
        ApplicationDef app = def.getRelatedApplication();
        String function = app.getFunction().getName();
        List<WfAssignment> tasks = new ArrayList<WfAssignment>();
        for (Person p : performers) {
            AssignmentInfo info = new AssignmentInfo();
            info.put("assignId", BOSUuid.create(AssignInfo.TYPE).toString());
            info.put("procInstId", getId());
            info.put("actInstId", activity.getId());
            info.put("actDefId", def.getID());
            info.put("procDefId", data.getProcDefId());
            info.put("procDefHashValue", data.getProcDefHashValue());
            info.put("procDefName", getDefinition().getName(null));
            info.put("applicationDefId", app.getID());
            info.put("bizObjId", bizObjIds);
            info.put("personUserId", p.getUserId());
            info.put("personEmpId", p.getEmployeeId());
            info.put("priorPerformName", priorPerformName);
            info.setState(WfAssignmentState.ASSIGNED);
            info.put("bizPackage", function.substring(0, function.lastIndexOf('.')));
            info.put("bizFunction", function.substring(function.lastIndexOf('.') + 1));
            info.put("bizOperation", app.getOperation());
            info.put("createdTime", new Timestamp(System.currentTimeMillis()));
            try {
                engine.getStoreManager().getWorkItemStorer().addWorkItem(info);
            } catch (BOSException e) {
                throw new WfException(e);
            }
            tasks.add(new WfAssignment(engine, info));
        }
        return tasks;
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
