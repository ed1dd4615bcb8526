package com.dornemex.bos.workflow.enactment.cache;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.enactment.WfActivity;
import com.dornemex.bos.workflow.enactment.WfAssignment;
import com.dornemex.bos.workflow.enactment.WfProcess;
import com.dornemex.bos.workflow.enactment.WfProcessMgr;

/**
 * Stand-in for the host's cache manager of an engine: runtime objects and definitions by id.
 */
public interface IWfCacheManager {
    void init() throws WfException;

    void cleanUp() throws WfException;

    void destroy() throws WfException;

    WfProcess getProcessInst(String procInstId) throws WfException;

    WfActivity getActivityInst(String actInstId) throws WfException;

    WfAssignment getAssignment(String assignId) throws WfException;

    WfProcessMgr getProcessMgr(String procDefId) throws WfException;

    WfProcessMgr getProcessMgr(String procDefId, int innerVersion) throws WfException;

    ProcessDef getProcessDef(String procDefHash) throws WfException;

    void removeProcessDef(String procDefHash);

    Context getUserServiceContext(String key, Context ctx) throws BOSException;
}
