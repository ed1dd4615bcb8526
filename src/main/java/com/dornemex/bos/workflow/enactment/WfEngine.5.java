package com.dornemex.bos.workflow.enactment;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.enactment.cache.IWfCacheManager;
import com.dornemex.bos.workflow.enactment.message.WfMessageManager;
import com.dornemex.bos.workflow.enactment.message.WfMessageSender;
import com.dornemex.bos.workflow.enactment.trace.WfLogger;
import com.dornemex.bos.workflow.engine.core.FlowContextLoader;
import com.dornemex.bos.workflow.engine.core.FlowProfileLoader;
import com.dornemex.bos.workflow.engine.core.IFlowCache;
import com.dornemex.bos.workflow.event.WfEvent;
import com.dornemex.bos.workflow.event.WfEventPolicy;
import com.dornemex.bos.workflow.metas.AssignCollection;
import com.dornemex.bos.workflow.metas.AssignInfo;
import com.dornemex.bos.workflow.metas.DataTypeEnum;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.metas.WfEngineEventEnum;
import com.dornemex.bos.workflow.store.ActivityStorer;
import com.dornemex.bos.workflow.store.ProcessStorer;
import com.dornemex.bos.workflow.store.StoreManager;
import com.dornemex.bos.workflow.store.WorkItemStorer;
import com.dornemex.bos.workflow.timeliness.TimelinessProvider;
import com.dornemex.bos.workflow.util.WfDbUtil;
import com.dornemex.bos.workflow.util.WorkflowClusterConfig;
import com.dornemex.cbos.process.vm.model.Flow;
import com.dornemex.util.StringUtils;
import com.dornemex.util.objbuddy.IBuddyObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One engine in a static map shared by all engines; startAll, stopAll and restartAll walk every
 * entry. Reads go through the cache manager or the store manager, and events reach the policies in
 * registration order.
 */
public final class WfEngine
{
    private final IBuddyObject buddy;

    protected final static Logger logger = Logger.getLogger(WfEngine.class);

    /**
     * 放置引擎实例
     */
    private static ConcurrentHashMap engineMap;

    private StoreManager storeManger;
    private WfDefinitionMgr definitionMgr;
    private String wfEngineKey;
    private String wfSolution;
    private String wfAis;
    private WfMessageManager wfMessageManager;
    private WfMessageSender wfMessageSender;
    private IWfCacheManager cacheMgr;
    private ArrayList eventPolicies = new ArrayList();
    private Context context;
    /**
     * 0 means stopped and 1 means running. start, stop and restart are synchronized on this
     * engine, so changes to it do not interleave.
     */
    private int state = 0;
    private WfLogger wfLogger;
    private HashMap applicationRunState;
    private IFlowCache flowCache;
    private FlowContextLoader flowContextLoader;
    private FlowProfileLoader profileLoader;

    /**
     * Returns null when no user row matches; if several rows match, the last one read wins. Any
     * failure, including getting the connection, surfaces as a WfException.
     */
    public String getUserNumberByUserId(String id) throws WfException
    {
        if (StringUtils.isEmpty(id)) {
            throw new WfException("getUserNumberByUserId args id can't be null");
        }
        String userNumber = null;
        try {
            Connection cn = WfDbUtil.getConnection(this.context());
            try {
                PreparedStatement smt = cn.prepareStatement("select fnumber from t_pm_user where fid = ?");
                try {
                    smt.setString(1, id);
                    ResultSet rs = smt.executeQuery();
                    while (rs.next()) {
                        userNumber = rs.getString(1);
                    }
                } finally {
                    // The statement is closed before the connection in the outer finally; closing
                    // a JDBC statement also closes its result set.
                    smt.close();
                }
            } finally {
                cn.close();
            }
            return userNumber;
        } catch (Exception e) {
            throw new WfException(new StringBuilder(
                    "getUserNumberByUserId  Exception : ").append(e).toString());
        }
    }

    /**
     * Looks up process instances for a business object in three stages: the live reference table,
     * then the history reference table only if the live one had no rows, then work items only if
     * both were empty. Returns null, not an empty array, when all three find nothing.
     */
    public ProcessInstInfo[] getAllProcessInstancesByBizobjId(String bizObjID)
            throws WfException {
        if (StringUtils.isEmpty(bizObjID)) {
            throw new WfException("getAllProcessInstancesByBizobjId args bizObjID can't be null");
        }

        List procinstIds = new ArrayList();
        ProcessInstInfo[] infos = null;
        try {
            Connection cn = WfDbUtil.getConnection(this.context());
            try {
                PreparedStatement smt = cn.prepareStatement("select fprocinstid from t_wfr_procinstref where frefid=? and ftype=1");
                try {
                    smt.setString(1, bizObjID);
                    ResultSet rs = smt.executeQuery();
                    while (rs.next()) {
                        procinstIds.add(rs.getString(1));
                    }
                } finally {
                    smt.close();
                }
                if (procinstIds.size() == 0) {
                    // Reached only when the live table gave no ids, so live and history rows are
                    // never mixed in one result.
                    PreparedStatement hstSmt = cn.prepareStatement("select fprocinstid from t_wfr_procinstrefhst where frefid=? and ftype=1");
                    try {
                        hstSmt.setString(1, bizObjID);
                        ResultSet rs = hstSmt.executeQuery();
                        while (rs.next()) {
                            procinstIds.add(rs.getString(1));
                        }
                    } finally {
                        hstSmt.close();
                    }
                }
            } finally {
                cn.close();
            }

            if (procinstIds.size() == 0) {
                // The work item condition is built as text rather than bound, so single quotes in
                // the id are doubled to keep the literal closed, e.g. ab'c becomes 'ab''c'.
                AssignCollection assignCollection = getStoreManager().getWorkItemStorer().getAllAssignInfoCollection(
                        new StringBuilder("WHERE bizObjID ='").append(bizObjID.replace("'", "''")).append("' ").toString());
                if ((assignCollection != null) && (assignCollection.size() > 0)) {
                    Iterator iterator = assignCollection.iterator();
                    while (iterator.hasNext()) {
                        AssignInfo info = (AssignInfo) iterator.next();
                        // Several work items can share one process instance; the contains check
                        // keeps each instance id once.
                        if (!procinstIds.contains(info.getProcInstID().toString()))
                            procinstIds.add(info.getProcInstID().toString());
                    }
                }
            }

            // The storer is called only with a non-empty id array, so an unknown object leaves
            // infos null.
            if (procinstIds.size() > 0) {
                String[] procInstIds = (String[]) procinstIds.toArray(new String[0]);
                infos = getStoreManager().getProcessStorer().getProcessInstance(procInstIds,
                        true);
            }
        } catch (Exception e) {
            throw new WfException(new StringBuilder(
                    "getAllProcessInstancesByBizobjId  Exception : ").append(e).toString());
        }
        return infos;
    }

    /**
     * The lookups below share one pattern: storer checked exceptions are wrapped in a WfException
     * whose message is the exception type name.
     */
    public ProcessInstInfo[] getProcessInstancesByProcDefId(String procDefId, String[] selector) throws WfException
    {
        ProcessStorer storer = getStoreManager().getProcessStorer();
        try {
            return storer.getProcessInstancesByProcDefId(procDefId, selector);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (DataAccessException e) {
            throw new WfException("DataAccessException", e);
        }
    }

    public ProcessInstInfo[] getProcessInstanceByHoldedObjectId(String bizObjId) throws WfException {
        ProcessStorer storer = getStoreManager().getProcessStorer();
        try {
            return storer.getProcessInstanceByHoldedObjectId(bizObjId);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (DataAccessException e) {
            throw new WfException("DataAccessException", e);
        }
    }

    public void abortProcessByHoldedObjectId(String bizObjId)
            throws WfException {
        ProcessInstInfo[] procInstInfoArray = getProcessInstanceByHoldedObjectId(bizObjId);
        // Instances are aborted one by one; if an abort throws, the ones before it stay aborted
        // and the rest are not touched.
        for (int i = 0; i < procInstInfoArray.length; i++) {
            WfProcess procInst = getProcessInst(procInstInfoArray[i].getProcInstId());
            procInst.abort(new StringBuilder("exec method 'abortProcessByHoldedObjectId', bizObjId '").append(bizObjId).append("'").toString());
        }
    }

    /**
     * Filters the instance's activities by prefix, not equality: every state that starts with
     * actInstState is kept. A null actInstState fails with a NullPointerException.
     */
    public ActivityInstInfo[] getActInstMetaArrayByProcInstIdAndActInstState(
            String procInstId, String actInstState) throws WfException {
        ActivityStorer storer = getStoreManager().getActivityStorer();
        ActivityInstInfo[] allArray;
        try {
            allArray = storer.getInstanceListByProcInstId(procInstId);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (DataAccessException e) {
            throw new WfException("DataAccessException", e);
        }
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < allArray.length; i++) {
            if (allArray[i].getState().startsWith(actInstState))
                arrayList.add(allArray[i]);
        }
        ActivityInstInfo[] rtnArray = new ActivityInstInfo[arrayList.size()];
        arrayList.toArray(rtnArray);
        return rtnArray;
    }

    public ProcessInstInfo[] getProcessInstancesByParentProcInstId(String parentProcInstId) throws WfException {
        ProcessStorer storer = getStoreManager().getProcessStorer();
        try {
            return storer.getProcessInstancesByParentProcInstId(parentProcInstId);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (DataAccessException e) {
            throw new WfException("DataAccessException", e);
        }
    }

    /**
     * Explr. 根据 ID 取得任一流程容器
     * @param processInstId
     * @throws WfException 
     */
    public WfProcess getProcessInst(String processInstId) throws WfException
    {
        return cacheMgr.getProcessInst(processInstId);

    }

    /**
     * Explr. 根据 ownerId 取得任务
     * @param ownerId
     * @throws WfException 
     */
    public AssignmentInfo[] getAssignmentByOwerId(String ownerId) throws WfException
    {
        WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try
        {
            return storer.getWorkItemListByOwnerId(ownerId);
        } catch (SQLException ex)
        {
            throw new WfException("SQLException", ex);
        } catch (BOSException e)
        {
            throw new WfException("BOSException", e);
        }
    }

    /**
     * Explr. 根据 actInstId 取得任务
     * @param actInstId
     * @throws WfException 
     */
    public AssignmentInfo[] getAssignmentByActInstId(String actInstId) throws WfException
    {
        WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try
        {
            return storer.getWorkItemListByActInstId(actInstId);
        } catch (SQLException ex)
        {
            throw new WfException("SQLException", ex);
        } catch (BOSException e)
        {
            throw new WfException("BOSException", e);
        }
    }

    /**
     * Explr. 根据actInstId获得全部任务
     * @param actInstId
     * @throws WfException 
     */
    public AssignmentInfo[] getAllAssignmentByActInstId(String actInstId)
            throws WfException{
        WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try {
            return storer.getWorkItemListByActInstId(actInstId, DataTypeEnum.ALL);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (BOSException e) {
            throw new WfException("BOSException", e);
        }
    }


    /**
     * Explr. 根据procInstId获得正常任务
     * @param procInstId
     * @throws WfException 
     */
    public AssignmentInfo[] getAssignmentByProcInstId(String procInstId)
            throws WfException{
        WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try {
            return storer.getWorkItemListByProcInstId(procInstId);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (BOSException e) {
            throw new WfException("BOSException", e);
        }
    }

    /**
     * Explr. 根据procInstId获得全部任务
     * @param procInstId
     * @throws WfException 
     */
    public AssignmentInfo[] getAssignmentAllByProcInstId(String procInstId)
            throws WfException{
        WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try {
            return storer.getWorkItemListByProcInstId(procInstId, DataTypeEnum.ALL);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (BOSException e) {
            throw new WfException("BOSException", e);
          }
    }

    /**
     * 根据任务ID获取相应的任务
     * @param id
     * @throws WfException 
     */
    public AssignmentInfo[] getWorkItemListByIds(String[] id, DataTypeEnum dataType) throws WfException{
        WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try {
            return storer.getWorkItemListByIds(id, dataType ,null);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (BOSException e) {
            throw new WfException("BOSException", e);
        }
    }
    
    /**
     * 根据任务ID获取相应的任务
     * @param id
     * @throws WfException 
     */
	public AssignmentInfo[] getWorkItemListByIds(String[] id,
			DataTypeEnum dataType, String[] selectors) throws WfException {
		WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try {
            return storer.getWorkItemListByIds(id, dataType ,selectors);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (BOSException e) {
            throw new WfException("BOSException", e);
        }
	}

    /**
     * Explr. 根据 procInstId and ownerId 取得任务
     * @param procInstId
     * @param ownerId
     * @param assignmentState
     * @throws WfException 
     */
    public AssignmentInfo[] getAssignmentByProcInstAndOwner(String procInstId, String ownerId, WfAssignmentState assignmentState) throws WfException
    {
        WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try
        {
            return storer.getWorkItemListByProcInstAndOwner(procInstId, ownerId, assignmentState);
        } catch (SQLException ex)
        {
            throw new WfException("SQLException", ex);
        } catch (BOSException e)
        {
            throw new WfException("BOSException", e);
        }
    }
    
    /**
     * Explr. 根据 procInstId and ownerId 取得任务
     * @param procInstId
     * @param ownerId
     * @throws WfException 
     */
    public AssignmentInfo[] getAssignmentByProcInstAndOwner(String procInstId, String ownerId) throws WfException
    {
        WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try
        {
            return storer.getWorkItemListByProcInstAndOwner(procInstId, ownerId);
        } catch (SQLException ex)
        {
            throw new WfException("SQLException", ex);
        } catch (BOSException e)
        {
            throw new WfException("BOSException", e);
        }
    }
    
    
    /**
     * Unlike the other lookups this wraps any failure in a plain Exception rather than a
     * WfException.
     */
    public Map<String,List<String>> getCurrentAssignIds(Context ctx, String userId, String[] billIdArr, 
			String bizPackage, String bizFuncion, String bizOperation) throws Exception{
    	WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try
        {
            return storer.getCurrentAssignIds(ctx,userId,billIdArr,bizPackage,bizFuncion,bizOperation);
        } catch (Exception e)
        {
            throw new Exception("Exception", e);
        }
	}

    /**
     * Explr. 根据ID取得任务单容器
     * @param assignId
     * @throws WfException 
     */
    public WfAssignment getAssignment(String assignId) throws WfException
    {
        return cacheMgr.getAssignment(assignId);
    }

    /**
     * Explr. 根据ID取得任务单信息, 出错时返回null
     * @param assignId
     * @throws WfException 
     */
    public AssignmentInfo getAssignmentInfo(String assignId, String[] selectors) throws WfException
    {
        try
        {
            return getStoreManager().getWorkItemStorer().getWorkItem(assignId, selectors);
        } catch (BOSException e)
        {
            logger.warn("get assignment info error.", e);
        } catch (SQLException e)
        {
            logger.warn("get assignment info error.", e);
        }
        return null;
    }

    /**
     * Explr. 根据docHash取得流程定义
     * @param procDefHash
     * @throws WfException 
     */
    public ProcessDef getProcessDef(String procDefHash) throws WfException {
        return cacheMgr.getProcessDef(procDefHash);
    }

    /**
     * 获取流程文档
     * @param procDefHash
     */
    public Flow getFlow(String procDefHash){
        return flowCache.getFlow(procDefHash);
    }


    /**
     * 获取运行参数装载器
     */
    public FlowContextLoader getFlowContextLoader()
    {
        return flowContextLoader;
    }

    /**
     * 获取执行人关联对象装载器
     */
    public FlowProfileLoader getProfileLoader()
    {
        return profileLoader;
    }


    /**
     * Explr. 根据 actInstId 取得活动实例
     * @param actInstId
     * @throws WfException 
     */
    public WfActivity getActivityInst(String actInstId) throws WfException
    {
        return cacheMgr.getActivityInst(actInstId);
    }

    /**
     * Explr. getProcessMgr
     * @param procDefId
     * @throws WfException 
     */
    public WfProcessMgr getProcessMgr(String procDefId, int innerVersion) throws WfException
    {
        return cacheMgr.getProcessMgr(procDefId, innerVersion);
    }

    /**
     * Explr. getProcessMgr
     * @param procDefId
     * @throws WfException 
     */
    public WfProcessMgr getProcessMgr(String procDefId) throws WfException
    {
        return cacheMgr.getProcessMgr(procDefId);
    }

    /**
     * Explr. getProcessMgr
     * @param docHash
     * @throws WfException 
     */
    public WfProcessMgr getProcessMgrByDocHash(String docHash) throws WfException
    {
        throw new WfException("TODO");
    }

    /**
     * Explr. 取得流程定义管理器.
     * @throws WfException 
     */
    public WfDefinitionMgr getDefinitionMgr() throws WfException
    {
        return definitionMgr;
    }

    public StoreManager getStoreManager()
    {
        return storeManger;
    }

    public WfMessageManager getMessageManager()
    {
        return wfMessageManager;
    }

    public WfMessageSender getMessageSender()
    {
        return wfMessageSender;
    }

    /**
     * Without registered engines this returns before taking the map lock. Engines start in map
     * order, and an exception from one stops the loop, leaving later engines not started.
     */
    public static synchronized void startAll() throws WfException {
        if((engineMap == null) || engineMap.size() <= 0)
            return;
        synchronized(WfEngine.class) {
            synchronized (engineMap) {
                Iterator it = engineMap.values().iterator();
                while (it.hasNext()) {
                    WfEngine engine = (WfEngine) it.next();
                    if (engine != null) engine.start();
                }
            }
        }
    }
    /**
     * Explr. WfEngine的启动过程; 记录相关事件
     */
    public synchronized void start() throws WfException
    {
        long startTime = System.currentTimeMillis();
        if( state == 1 ){
            try {
                wfLogger.addWfEngineLog(LogTypeEnum.INFO, WfEngineEventEnum.START, "", new StringBuilder("The engine [").append(wfEngineKey).append("] is running!").toString());
            } catch (Throwable t) {
                logger.warn("wflog error.", t);
            }
            return;
        }
        wfLogger.start();

        // The cleaner runs only on the master of a master-slave cluster, on group nodes, or
        // standalone, so a slave never starts one.
        WorkflowClusterConfig config = WorkflowClusterConfig.getInstance();
        if((config.isMasterSlaveType() && config.isMaster()) ||
                config.isGroupType() ||config.isStandAloneType()){
            initCleaner();	//启动流程实例相关聚簇清理
        }

        // Set only after the logger and cleaner started, so an exception there leaves the engine
        // marked stopped and a later start retries.
        state = 1;
        if(logger.isDebugEnabled())
            logger.debug(new StringBuilder("WfEngine Started : ").append(System.currentTimeMillis() - startTime).toString());
        buddy.operationPerformed("start");

        // A logging failure here must not undo a start that has already completed.
        try {
            wfLogger.addWfEngineLog(LogTypeEnum.INFO, WfEngineEventEnum.START, "", "");
        } catch (Throwable t) {
            logger.error("wflog error.", t);
        }
    }
    public int getWorkerThreadCount(){
    	return -1;
    }

    /**
     * Engines are stopped in map order; an exception from one leaves the remaining engines
     * running.
     */
    public static synchronized void stopAll() throws WfException {
        if((engineMap == null) || engineMap.size() <= 0)
            return;
        synchronized (engineMap) {
            Iterator it = engineMap.values().iterator();
            while (it.hasNext()) {
                WfEngine engine = (WfEngine) it.next();
                if (engine != null) engine.stop();
            }
        }
    }

    /**
     * Explr. WfEngine的停止过程; 记录相关事件
     */
    public synchronized void stop() throws WfException
    {
        //未运行的引擎不再关闭
        if( state != 1 )
            return;
        try {
            // Timeliness shutdown covers the same cluster roles as the cleaner in start. Any
            // failure is only logged so the cache is still cleared and the state still reset.
            WorkflowClusterConfig config = WorkflowClusterConfig.getInstance();
            if ((config.isMasterSlaveType() && config.isMaster())|| config.isGroupType()||config
                    .isStandAloneType()) {
                TimelinessProvider
                        .getProvider(this.wfAis, this.wfSolution).shutdown();
            }
        } catch (Throwable e) {
            logger.warn(e.getMessage(), e);
        }
        applicationRunState.clear();
        clearCache();

        // The logger stops before the stop event is written; logEngineStopEvent catches any error
        // from that write.
        wfLogger.stop();
        // Reset before the stop event and buddy notification, so sendEvent already rejects events
        // from here on.
        state = 0;

        logEngineStopEvent();

        buddy.operationPerformed("stop");
   }

    private void logEngineStopEvent() {
        try {
            // The exception is never thrown; it only captures the calling stack so the log shows
            // who stopped the engine.
            String stack = StringUtils.stackToString(new Exception());
            wfLogger.addWfEngineLog(LogTypeEnum.FATAL, WfEngineEventEnum.STOP, new StringBuilder("The engine(").append(wfEngineKey).append(") has stopped!").toString(), new StringBuilder(
                    "The engine(").append(wfEngineKey).append(") has stopped! ").append(stack).toString());
        } catch (Throwable t) {
            logger.warn("wflog error.", t);
        }
    }

    /**
     * Order matters: stop first so running work ends, then release cache and logger, and only then
     * drop this engine from the shared map so startAll and stopAll no longer reach it.
     */
    public synchronized void destroy() throws WfException
    {
        stop();
        cacheMgr.destroy();
        wfLogger.destroy();
        engineMap.remove(getEngineKey());
        buddy.terminate();
    }

    /**
     * Explr. WfEngine的重启过程; 记录相关事件
     */
    public synchronized void restart() throws WfException
    {
        // stop does nothing on an engine that is not running, so restart also starts a stopped
        // engine.
        stop();
        start();
        buddy.operationPerformed("restart");
    }

    /**
     * Each engine is stopped and started before the next one is touched, so the others keep
     * running meanwhile. A failure ends the loop and may leave the current engine stopped.
     */
    public static synchronized void restartAll() throws WfException {
        if((engineMap == null) || engineMap.size() <= 0)
            return;
        synchronized (engineMap) {
            Iterator it = engineMap.values().iterator();
            while (it.hasNext()) {
                WfEngine engine = (WfEngine) it.next();
                if (engine != null) {
                    engine.stop();
                    engine.start();
                }
            }
        }
    }

    /**
     * Explr. 将流程事件分发给各事件策略处理
     * @param event
     */
    public void handleEvent(WfEvent event){

        if( logger.isDebugEnabled() )
            logger.debug(new StringBuilder("engine handle event ").append(event.getEventType()).toString());

        // Policies run in list order on the calling thread; an exception from one skips the rest
        // and reaches the caller.
        for(int i = 0; i < eventPolicies.size(); i++){
            WfEventPolicy eventPolicy = (WfEventPolicy)eventPolicies.get(i);
            eventPolicy.onEvent(event);
        }
    }

    public void sendEvent(WfEvent event) throws WfException
    {
        // Only state 0 is rejected here; start sets 1 and stop resets to 0.
        if( state == 0){
            throw new WfException("Engine Not Runinng!");
        }

        wfMessageSender.sendEvent(event);
    }
}
