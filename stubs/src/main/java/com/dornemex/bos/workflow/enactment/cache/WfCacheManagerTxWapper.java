package com.dornemex.bos.workflow.enactment.cache;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.enactment.BufferedAssignmentChecker;
import com.dornemex.bos.workflow.enactment.WfActivity;
import com.dornemex.bos.workflow.enactment.WfAssignment;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.enactment.WfProcess;
import com.dornemex.bos.workflow.enactment.WfProcessMgr;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.util.PermissionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's transactional cache manager: runtime objects are read from the
 * storers on each call (so they always show the rows), active tasks go to the task buffer; a
 * process instance is handed out as the same object (its row read anew, its context kept, which
 * stores each change) until its row is gone or cleanUp; process managers are kept by definition
 * hash and user service contexts by key until cleanUp.
 */
public class WfCacheManagerTxWapper implements IWfCacheManager {
    private final WfEngine engine;
    private final Map<String, WfProcessMgr> managers = new HashMap<String, WfProcessMgr>();
    private final Map<String, Context> userContexts = new HashMap<String, Context>();
    private final Map<String, WfProcess> processes = new HashMap<String, WfProcess>();

    public WfCacheManagerTxWapper(WfEngine engine) {
        this.engine = engine;
    }

    public synchronized void init() {
        cleanUp();
    }

    public synchronized void cleanUp() {
        managers.clear();
        userContexts.clear();
        processes.clear();
    }

    public synchronized void destroy() {
        cleanUp();
    }

    public WfProcess getProcessInst(String procInstId) throws WfException {
        ProcessInstInfo info = engine.getProcessInstMeta(procInstId);
        synchronized (this) {
            if (info == null) {
                processes.remove(procInstId);
                throw new WfException("no process instance " + procInstId);
            }
            WfProcess process = processes.get(procInstId);
            if (process == null) {
                info.bind(engine.context());
                process = new WfProcess(engine, info);
                processes.put(procInstId, process);
            }
            for (String name : info.keySet()) {
                process.getData().put(name, info.get(name));
            }
            return process;
        }
    }

    public WfActivity getActivityInst(String actInstId) throws WfException {
        ActivityInstInfo info = engine.getActInstMetaById(actInstId);
        if (info == null) {
            throw new WfException("no activity instance " + actInstId);
        }
        return new WfActivity(engine, info);
    }

    public WfAssignment getAssignment(String assignId) throws WfException {
        AssignmentInfo info;
        try {
            info = engine.getStoreManager().getWorkItemStorer().getWorkItem(assignId);
        } catch (Exception e) {
            throw new WfException(e);
        }
        if (info == null) {
            throw new WfException("no assignment " + assignId);
        }
        WfAssignment assignment = new WfAssignment(engine, info);
        if (WfAssignmentState.ASSIGNED.equals(info.getState()) || WfAssignmentState.ACCEPTED.equals(info.getState())) {
            BufferedAssignmentChecker.remember(engine.context(), assignment);
        }
        return assignment;
    }

    public WfProcessMgr getProcessMgr(String procDefId) throws WfException {
        return getProcessMgr(procDefId, engine.getDefinitionMgr().getProcessDefLastVersionNumber(procDefId));
    }

    public synchronized WfProcessMgr getProcessMgr(String procDefId, int innerVersion) throws WfException {
        ProcessDef def = engine.getDefinitionMgr().getProcessDef(procDefId, innerVersion);
        WfProcessMgr mgr = managers.get(def.getHashValue());
        if (mgr == null) {
            mgr = new WfProcessMgr(engine, def);
            managers.put(def.getHashValue(), mgr);
        }
        return mgr;
    }

    public ProcessDef getProcessDef(String procDefHash) throws WfException {
        return engine.getDefinitionMgr().getProcessDef(procDefHash);
    }

    public synchronized void removeProcessDef(String procDefHash) {
        managers.remove(procDefHash);
    }

    public synchronized Context getUserServiceContext(String key, Context ctx) throws BOSException {
        Context known = userContexts.get(key);
        if (known == null) {
            PermissionUtil.simulateLogin(ctx);
            userContexts.put(key, ctx);
            known = ctx;
        }
        return known;
    }
}
