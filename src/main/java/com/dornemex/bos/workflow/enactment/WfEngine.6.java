package com.dornemex.bos.workflow.enactment;
import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.SubmitAssignResult;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.BizProcInfo;
import com.dornemex.bos.workflow.biz.FunctionHelper;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.StartActivityDef;
import com.dornemex.bos.workflow.define.TransitionDef;
import com.dornemex.bos.workflow.enactment.trace.WfLogUtils;
import com.dornemex.bos.workflow.enactment.trace.WfLogger;
import com.dornemex.bos.workflow.event.WfEventPolicy;
import com.dornemex.bos.workflow.metas.IOption;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.OptionFactory;
import com.dornemex.bos.workflow.metas.OptionInfo;
import com.dornemex.bos.workflow.metas.OptionType;
import com.dornemex.bos.workflow.metas.ProcInstBizObjInfo;
import com.dornemex.bos.workflow.metas.ProcInstInfo;
import com.dornemex.bos.workflow.metas.ProcessInstEventEnum;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.participant.PerformerType;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.bos.workflow.store.StoreManager;
import com.dornemex.bos.workflow.transaction.SnapshotRecorder;
import com.dornemex.eas.base.permission.IUser;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.basedata.org.CtrlUnitInfo;
import com.dornemex.util.LowTimer;
import com.dornemex.util.StringUtils;
import com.dornemex.util.profile.ProfileConfig;
import com.dornemex.util.profile.ThreadProfileContext;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 流程引擎。这个类作为流程引擎的入口，提供启动流程，提交动作，审批动作及授理动作的直接接口。
 * 实现用户提交的动作，创建流程实例并启动和把待办转换为已办。
 * 
 */
public final class WfEngine {
    
    protected static final Logger logger = Logger.getLogger(WfEngine.class);
    
    private StoreManager storeManger;

    private ArrayList eventPolicies = new ArrayList();

    /**
     * Registers a policy at most once per id. A later policy whose id is already present is
     * dropped, so the first registration wins. The new policy's id must not be null, because
     * equals is called on it. The lock on the list makes the check and the add atomic for
     * concurrent callers.
     */
    public void addEventPolicy(WfEventPolicy eventpolicy) {
        synchronized (eventPolicies) {
            boolean flag = true;

            for (int i = 0; i < eventPolicies.size(); i++) {
                WfEventPolicy ep = (WfEventPolicy) eventPolicies.get(i);

                if (eventpolicy.getId().equals(ep.getId())) {
                    flag = false;

                    break;
                }
            }

            if (flag) {
                eventPolicies.add(eventpolicy);
            }
        }
    }

    private Context context;

    private int state = 0;

    private WfLogger wfLogger;

    public int getState() {
        return state;
    }

    
    /**
     * 按业务信息检查工作项
     * 
     * @param businessObjId
     *            业务对象Id
     * @param userId
     *            用户Id
     * @return 返回流程任务对象
     * @throws WfException
     *             数据读取错误
     */

    public AssignmentInfo checkAssignmentInfo(String businessObjId,
            String userId, String packageName, String functionName,
            String operation, String[] selectors) throws WfException {
        // A null business object id returns null before the cache or the database is touched.
        if (businessObjId == null)
            return null;

        LowTimer lowTimer = new LowTimer();

        // 增加缓存机制
        BufferedAssignmentChecker checker = new BufferedAssignmentChecker(
                this.context);
        // The cache is consulted before the database query below.
        WfAssignment assignmentInCache = checker.checkAssignmentInCache(
                businessObjId, userId, packageName, functionName, operation);

        // A cache hit is final: if the cached work item no longer exists in storage, null is
        // returned and the database query below is not tried.
        if (assignmentInCache != null) {
            if (getStoreManager().getWorkItemStorer().exist(
                    assignmentInCache.getId())) {

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder(
                            "checkAssignmentInfo: found in cache. cost:")
                            .append(lowTimer.msValue()).toString());
                }
                return (AssignmentInfo) assignmentInCache.getMeta();
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder(
                            "checkAssignmentInfo: not found in cache. cost:")
                            .append(lowTimer.msValue()).toString());
                }
                return null;
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("checkAssignmentInCache. cost:")
                        .append(lowTimer.msValue()).toString());
            }
        }

        AssignmentInfo[] rtnArray = null;
        try {
            // 从WorkItemStorer中从数据库取数据
            rtnArray = getStoreManager().getWorkItemStorer()
                    .getActivedWorkItemListByBizInfo(businessObjId, userId,
                            packageName, functionName, operation, selectors);
        } catch (SQLException ex) {
            logger.warn(ex.getMessage(), ex);
            throw new WfException("SQLException", ex);
        } catch (BOSException e) {
            logger.warn(e.getMessage(), e);
            throw new WfException("BOSException", e);
        }

        if (logger.isDebugEnabled()) {
            logger
                    .debug(new StringBuilder(
                            "\n WfEngine.checkAssignmentInfo() cost:")
                            .append(lowTimer.msValue())
                            .append("\n businessObjId: ")
                            .append(businessObjId)
                            .append("\n userId: ")
                            .append(userId)
                            .append("\n packageName :")
                            .append(packageName)
                            .append("\n functionName: ")
                            .append(functionName)
                            .append("\n operation: ")
                            .append(operation)
                            .append("\n ais: ")
                            .append(context().getAIS())
                            .append("\n solution: ")
                            .append(context().getSolution())
                            .toString());
        }

        // Several active work items can match; only the first one returned by the storer is used.
        if (rtnArray.length == 0)
            return null;

        return rtnArray[0];
    }

    /**
     * 检查是否有工作项，用于提供审批通过，拒绝接口已经提交转审接口
     * 
     * @param businessObjId
     *            业务对象ID
     * @param userId
     *            用户ID
     * @return 返回流程任务对象
     * @throws WfException
     *             数据读取错误
     */

    public AssignmentInfo checkAssignmentInfo(String businessObjId, String userId)
            throws WfException {
        if (businessObjId == null)
            return null;

        // 增加缓存机制 
        BufferedAssignmentChecker checker = new BufferedAssignmentChecker(
                this.context);
        WfAssignment assignmentInCache = checker.checkAssignmentInCache(businessObjId, userId);

        // A cache hit counts only while its state is ACCEPTED or ASSIGNED and the work item still
        // exists. Otherwise null is returned without querying the database.
        if (assignmentInCache != null) {
            if ((WfAssignmentState.ACCEPTED.equals(assignmentInCache.getMeta()
                    .getState()) || WfAssignmentState.ASSIGNED
                    .equals(assignmentInCache.getMeta().getState()))
                    && getStoreManager().getWorkItemStorer().exist(assignmentInCache.getId())) {
                return (AssignmentInfo) assignmentInCache.getMeta();
            } else {
                return null;
            }
        }

        AssignmentInfo[] rtnArray = null;
        try {
            // 从WorkItemStorer中从数据库取数据
            rtnArray = getStoreManager().getWorkItemStorer()
                    .getActivedWorkItemListByBizInfo(businessObjId, userId,
                            new String[0]);
        } catch (SQLException ex) {
            throw new WfException("SQLException");
        } catch (BOSException e) {
            throw new WfException("BOSException", e);
        }

        if (rtnArray.length == 0)
            return null;

        return rtnArray[0];
    }

    /**
     * 返回特定用户的工作项
     * 
     * @param userId
     *            用户ID
     * @return 返回流程任务对象数组
     * @throws WfException
     *             数据读取错误
     */

    public AssignmentInfo[] checkAssignmentInfos(String userId)
            throws WfException {
        // Unlike the business-object overloads, an empty result is returned as null rather than an
        // empty array, so callers must check for null.
        AssignmentInfo[] rtnArray = null;
        try {
            // 从WorkItemStorer中从数据库取数据
            rtnArray = getStoreManager().getWorkItemStorer()
                    .getActivedWorkItemListByBizInfo(userId,
                            new String[] { "procInstID" });
        } catch (SQLException ex) {
            throw new WfException("SQLException");
        } catch (BOSException e) {
            throw new WfException("BOSException", e);
        }

        if (rtnArray.length == 0)
            return null;

        return rtnArray;
    }

    /**
     * 返回工作项对象。
     * 
     * @param businessObjId
     *            业务对象Id
     * @param userId
     *            用户Id
     * @return 返回工作项对象数组
     * @throws WfException
     *             数据读取错误
     */

    public AssignmentInfo[] checkAssignmentInfos(String businessObjId,
            String userId) throws WfException {
        if (businessObjId == null)
            return null;

        return checkAssignmentInfos(businessObjId, userId, null);
    }

    /**
     * A null business object id returns null, but an empty query result is returned as an empty
     * array.
     */
    public AssignmentInfo[] checkAssignmentInfos(String businessObjId,
            String userId, String[] selector) throws WfException {
        AssignmentInfo[] rtnArray = null;

        if (businessObjId == null)
            return null;

        rtnArray = new AssignmentInfo[0];

        try {
            // 从WorkItemStorer中从数据库取数据
            rtnArray = getStoreManager().getWorkItemStorer()
                    .getActivedWorkItemListByBizInfo(businessObjId, userId,
                            selector);
        } catch (SQLException ex) {
            throw new WfException("SQLException", ex);
        } catch (BOSException e) {
            throw new WfException("BOSException", e);
        }

        return rtnArray;
    }

    /**
     * 批量提交工作项。
     * 
     * @param assignments
     *            业务对象Id与工作项的映射
     * @param userId
     *            用户Id
     * @return 返回提交工作项结果数组
     * @throws WfException
     *             其它错误
     */

    public SubmitAssignResult[] submitAssignment(Map assignments, String userId)
            throws WfException {
        // A null or empty map, or a missing user id, yields an empty array instead of an
        // exception.
        if (assignments == null || assignments.size() == 0 || userId == null
                || userId.length() == 0) {
            return new SubmitAssignResult[0];
        }

        List results = new ArrayList();
        for (Iterator it = assignments.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String boId = (String) entry.getKey();
            AssignmentInfo assignment = entry.getValue() != null ? (AssignmentInfo) entry
                    .getValue()
                    : null;

            // Entries with a null value are skipped and produce no result. The returned array can
            // therefore be shorter than the map, and its positions do not line up with the keys.
            if (assignment != null) {
                // Each business object is submitted on its own with a one-entry map keyed by its
                // primary key. A WfException from one entry ends the whole batch, and the results
                // already gathered are not returned.
                Map boMap = new HashMap();
                boMap.put(FunctionHelper.createPKbyBoId(boId),
                        FunctionHelper.createObjectValueByBoId(boId, context()));
                results.add(executeAssignment(boMap, assignment));
            }
        }

        return results.size() > 0 ? listToArray(results)
                : new SubmitAssignResult[0];
    }

    /**
     * Copies into a typed array because List.toArray() returns Object[]; three results give a
     * three-element SubmitAssignResult array.
     */
    private SubmitAssignResult[] listToArray(List list) {
        Object[] objs = list.toArray();
        SubmitAssignResult[] rets = new SubmitAssignResult[list.size()];
        System.arraycopy(objs, 0, rets, 0, list.size());

        return rets;
    }

    /**
     * 根据assignmentID来提交审批
     * 
     * @param assignmentID
     * @return 返回提交工作项结果
     * @throws WfException
     */
    public SubmitAssignResult virtualSubmitAssignment(String assignmentID)
            throws WfException {
        Map boMap = new HashMap();
        AssignmentInfo assignmentInfo = null;
        try {
            assignmentInfo = (AssignmentInfo) getStoreManager()
                    .getWorkItemStorer().getWorkItem(assignmentID);
            // bizObjectIds is a comma-separated list; for example "a,b" adds two entries, each
            // keyed by its primary key. If the list is null or empty, boMap stays empty and the
            // work item is executed with no business objects.
            String bizObjIDs = assignmentInfo.getBizObjectIds();
            if (bizObjIDs != null && bizObjIDs.length() > 0) {
                String[] bizObjIDArray = StringUtils.split(bizObjIDs, ",");
                for (int i = 0; i <= bizObjIDArray.length - 1; i++) {
                    String bizObjID = bizObjIDArray[i];
                    ObjectUuidPK pk = FunctionHelper
                            .createPKbyBoId(bizObjID);
                    IObjectValue objectValue = FunctionHelper
                            .createObjectValueByBoId(bizObjID, context());
                    boMap.put(pk, objectValue);
                }
            }

        } catch (SQLException e) {
            throw new WfException("SQLException", e);
        } catch (BOSException e) {
            throw new WfException("BOSException", e);
        }

        // The user logged here is the context's caller. A logging failure is only warned about, so
        // the submit below still runs.
        if (!wfLogger.checkLogLevel(LogTypeEnum.INFO)) {
            String procInstId = assignmentInfo.getProcInstId();
            Context ctx = context();
            String userId = ctx.getCaller().toString();
            String userNumber = WfLogUtils.getNumber(ctx, userId);
            try {
                StringBuffer buffer = new StringBuffer();
                buffer.append(new StringBuilder("UserId=\"").append(userId).append("\"").toString());
                buffer.append(new StringBuilder(";UserNumber=\"").append(userNumber).append("\"").toString());
                String extendedDescription=buffer.toString();
                wfLogger.addWfProcessInstLog(LogTypeEnum.INFO,
                        ProcessInstEventEnum.VIRTUALSUBMIT, procInstId,
                        extendedDescription);
            } catch (Throwable e) {
                logger.warn("WfLogger error.", e);
            }
        }

        return executeAssignment(boMap, assignmentInfo);
    }

    /**
     * 提交工作项。
     * 
     * @param boMap
     *            对象Maps
     * @param userId
     *            用户Id
     * @return 返回提交工作项结果
     * @throws WfException
     *             其它错误
     */
    public SubmitAssignResult submitAssignment(Map boMap, String userId,
            String packageName, String functionName, String actionName,
            AssignmentInfo assignmentInfo, BizProcInfo bizProcInfo)
            throws WfException {

        SubmitAssignResult rtnVal = null;

        try {
            if (logger.isDebugEnabled())
                logger.debug(new StringBuilder("begine server submitAssignment:").
                        append(System.currentTimeMillis()).toString());
            long startTime = System.currentTimeMillis();
            // A null userId raises IllegalArgumentException, which is not a WfException, so it
            // escapes the catch at the end instead of becoming an unsuccessful result.
            if (userId == null)
                throw new IllegalArgumentException("userId");

            long time = System.currentTimeMillis();
            Person person = getPariticipantProvider().getPersonByUserId(
                    context(), userId);
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("WfEngine.get person cost : ")
                        .append(System.currentTimeMillis() - time).append("ms")
                        .toString());
            }

            // An unknown user raises WfException, which the catch at the end turns into an
            // unsuccessful result.
            if (person == null)
                throw new WfException("invalid userId");

            // 取得AssignmentInfo
            if (assignmentInfo == null) {
                time = System.currentTimeMillis();
                String bizObjId = null;
                // Joins the non-empty keys with commas in map iteration order, e.g. keys "A", ""
                // and "B" give "A,B". With no usable key bizObjId stays null, checkAssignmentInfo
                // returns null, and the code goes on to try starting a process.
                for (Iterator iterator = boMap.keySet().iterator(); iterator
                        .hasNext();) {
                    String item = iterator.next().toString();
                    if (item == null || item.length() == 0) {
                        continue;
                    }

                    if (bizObjId == null) {
                        bizObjId = item;
                    } else {
                        bizObjId = new StringBuilder(String.valueOf(bizObjId))
                                .append(",").append(item).toString();
                    }
                }
                assignmentInfo = checkAssignmentInfo(bizObjId, userId,
                        packageName, functionName, actionName, null);
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder(
                            "WfEngine.checkAssignmentInfo cost : ").append(
                            System.currentTimeMillis() - time).append("ms")
                            .toString());
                }
            }

            // 如果assignmentInfo为空，则进行查找流程定义，有流程定义则启动流程
            if (assignmentInfo == null) {
                // 如果在当前单据上没有assignment，则试图启动流程：
                BizProcInfo[] bizProcInfoArray = null;
                // A caller-supplied definition skips both the lookup and the count checks.
                if (bizProcInfo == null) {
                    // 取得流程定义
                    bizProcInfoArray = getBizProcFinder().findProcDef(person,
                            PerformerType.EMPLOYEE, functionName, packageName,
                            actionName);

                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder(
                                "WfEngine.process find ").append(
                                bizProcInfoArray.length).append(", time :")
                                .append(System.currentTimeMillis() - time)
                                .toString());
                    }

                    // With no matching definition, the unsuccessful result carries the empty
                    // array.
                    if (bizProcInfoArray.length == 0) {
                        rtnVal = new SubmitAssignResult(false, bizProcInfoArray);
                        if (logger.isDebugEnabled()) {
                            logger.debug(new StringBuilder(
                                    "WfEngine.submitAssignment total cost : ")
                                    .append(
                                            System.currentTimeMillis()
                                                    - startTime).append("ms")
                                    .toString());
                        }
                        return rtnVal;
                    } else if (bizProcInfoArray.length > 1) {
                        rtnVal = new SubmitAssignResult(false, bizProcInfoArray);
                        if (logger.isDebugEnabled()) {
                            logger.debug(new StringBuilder(
                                    "WfEngine.submitAssignment total cost : ")
                                    .append(
                                            System.currentTimeMillis()
                                                    - startTime).append("ms")
                                    .toString());
                        }
                        return rtnVal;
                    }
                } else {
                    // 使用调用方指定的流程定义
                    bizProcInfoArray = new BizProcInfo[] { bizProcInfo };
                }

                // 找到匹配的流程定义，启动流程，返回流程信息
                if (!this.getProcessMgr(bizProcInfoArray[0].getProcDefId())
                        .getData().isEnable()) {
                    // A disabled definition yields an unsuccessful result with no candidates, and
                    // no instance is created.
                    return new SubmitAssignResult(false, null);
                }
                // Each started process gets a fresh event id.
                String eventId = BOSUuid.create("WFBIZEVT").toString();
                // 启动流程
                createProcInst(eventId, userId, bizProcInfoArray[0]
                        .getProcDefId(), bizProcInfoArray[0]
                        .getProcStartActDefId(), boMap, null, null);
                // A successful start carries no definitions in its result.
                rtnVal = new SubmitAssignResult(true, null);
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder(
                            "WfEngine.submitAssignment total cost : ").append(
                            System.currentTimeMillis() - startTime).append("ms")
                            .toString());
                }
                return rtnVal;
            }

            return executeAssignment(boMap, assignmentInfo);
        } catch (WfException e) {
            logger.warn("submitAssignment", e);
            rtnVal = new SubmitAssignResult(false, null);
            return rtnVal;
        }
    }

    /**
     * 流程实例过程方法。
     * 
     * @param userId
     *            用户编码
     * @param procDefId
     *            过程定义id
     * @param firstActDefId
     *            第一个活动定义id
     * @param billId
     *            业务对象的id
     * @return 返回过程对象的ID
     * @throws WfException
     *             其它流程异常
     */
    public String createProcInst(String userId, String procDefId,
            String firstActDefId, String billId) throws WfException {
        // The bill id serves as both key and value: the start path reads the values as bill ids
        // for the control unit and the first key for cleanup. An empty extension map is passed
        // here, whereas the submit path passes null.
        Map boMap = new HashMap();
        boMap.put(billId, billId);
        WfProcess process = createProcInst(null, userId, procDefId,
                firstActDefId, boMap, null, new HashMap());
        return process.getId();
    }

    /**
     * 取得流程定义的第一个人工节点
     * 
     * @param processDef
     *            流程定义
     * @return 返回第一个人工作业(手工活动)
     * @throws WfException
     */

    private ManpowerActivityDef getFirstManpowerActivityDef(
            ProcessDef processDef) throws WfException {
        // 根据开始结点寻找从开始结点出来的第一个人工作业的活动
        StartActivityDef startDef = processDef.getStartActivity();
        // Only the direct targets of the start node's outgoing transitions are examined, in
        // transition order. A manpower activity that is reached only through another kind of node
        // is not found, and null is returned.
        for (Iterator iter = startDef.getOutgoingTransitions().iterator(); iter
                .hasNext();) {
            TransitionDef transDef = (TransitionDef) iter.next();

            ActivityDef def = transDef.getTo();
            if (def instanceof ManpowerActivityDef) {
                return (ManpowerActivityDef) def;
            }
        }

        return null;
    }

    /**
     * 引擎创建流程实例过程方法createProcInst
     * 
     * @param eventId
     *            事件的ID,用来识别持久化库中某个事件的ID
     * @param userId
     *            用户编码
     * @param procDefId
     *            过程定义id
     * @param firstActDefId
     *            第一个活动定义id
     * @param boMap
     *            业务对象
     * @param parameters
     *            过程参数
     * @param extendProperties
     *            不固定的扩展属性信息
     * @return WfProcess
     * @throws WfException
     *             创建失败
     */

    private WfProcess createProcInst(String eventId, String userId,
            String procDefId, String firstActDefId, Map boMap,
            Object[] parameters, Map extendProperties) throws WfException {
        // The profile enter here is paired with the exit in the finally block, so the thread
        // profile stays balanced even when starting fails.
        if (ProfileConfig.getInstance().logWfEngine) {
            ThreadProfileContext.getInstance().enter(this.getClass().getName(),
                    "createProcInst", null);
        }

        try {
            Person person = null;

            person = getPariticipantProvider().getPersonByUserId(context(),
                    userId);

            WfProcessMgr procMgr = getProcessMgr(procDefId);
            WfProcess procInst = procMgr.createProcess(null, person);

            // 按业务对象的控制单元设置流程实例
            try{
                // Setting the control unit is best effort: any exception in this block is printed
                // and swallowed, and the process still starts without the control unit being set.
                IObjectValue boValue = null;
                
                // Only the object for the last value in the map's iteration order is kept, so with
                // several business objects the control unit comes from just one of them. An empty
                // map leaves boValue null, and the resulting exception is swallowed by the catch
                // below.
                for(Object value:boMap.values()){
                    String billId = value.toString();
                    boValue = getBizObject(billId);
                }
                
                ProcInstInfo procInstInfo = (ProcInstInfo) procInst.getProcessMeta().getMeta();
                procInstInfo.setControlUnitID(((CtrlUnitInfo)boValue.get("cu")).getId());
                // The changed control unit is captured and recorded through a SnapshotRecorder
                // before the first activity is started and committed.
                SnapshotRecorder recorder = SnapshotRecorder.create();
                
                recorder.snapshoot(procInstInfo);
                recorder.recordSnapshots();
            }catch(Exception e){
                e.printStackTrace();
            }
            
            // The first activity is started and committed only after the control unit step,
            // whether or not that step succeeded.
            procInst.innerStartAndCommitFirstActivity(eventId, firstActDefId,
                    boMap, userId, context(), person, parameters,
                    extendProperties);

            procMgr.processProcessTopic(procInst);
            // Cleanup and the option record run only after the instance has started. A WfException
            // from the cleanup still propagates, but saveOption never throws.
            cleanTempBizProcRelation(boMap);
            // 保存option
            saveOption(context(), procInst, userId);
            return procInst;
        } finally {
            if (ProfileConfig.getInstance().logWfEngine) {
                ThreadProfileContext.getInstance().exit();
            }
        }
    }

    /**
     * Writes a submit opinion record for the new instance. Every exception is swallowed, so a
     * failure here never affects the process start that has already happened. The bill id comes
     * from the instance's first business object id, and userId must parse as a BOSUuid or the
     * record is skipped.
     */
    private void saveOption(Context ctx, WfProcess procInst, String userId) {
        try {
            IOption Wfoption = OptionFactory.getLocalInstance(ctx);
            IUser user = UserFactory.getLocalInstance(ctx);
            OptionInfo opinfo = new OptionInfo();
            // A failure setting any of the localized texts is ignored, so the remaining fields are
            // still set and the record is still added.
            try {
                opinfo.setOption("提交", new Locale("L1"));
                opinfo.setOption("提交", new Locale("L2"));
                opinfo.setOption("提交", new Locale("L3"));
            } catch (Exception e) {

            }
            opinfo.setOption(null);
            opinfo.setBillID(BOSUuid.read(procInst.getBizObjIds()[0].toString()));
            opinfo.setType(OptionType.submit);
            opinfo.setPersonID(BOSUuid.read(userId));
            opinfo.setNextHandlerPersonID(null);
            opinfo.setResult("提交");
            opinfo.setAssignmentID(null);
            opinfo.setNextAssignid(null);
            opinfo.setCurrentAcinstID(null);
            opinfo.setActinstID(null);
            opinfo.setProcinstID(BOSUuid.read(procInst.getId()));
            UserInfo creater = user.getUserInfo(new ObjectUuidPK(BOSUuid
                    .read(userId)));
            opinfo.setCreator(creater);
            Timestamp time = new Timestamp(System
                    .currentTimeMillis());
            opinfo.setCreateTime(time);
            Wfoption.addnew(opinfo);
        } catch (Exception e) {
        }
    }

    /**
     * @param boMap
     * @throws WfException
     */
    private void cleanTempBizProcRelation(Map boMap) throws WfException {
        // get the first element of boMap
        String bizObjID = (String) boMap.keySet().iterator().next();
        // Only the first key of boMap is used, and it must be a String; an empty map throws
        // NoSuchElementException here, after the instance has already started.
        getStoreManager().getProcessStorer().cleanTempBizProcRelation(bizObjID);
    }

    /**
     * 根据单据业务对象ID取得业务标识信息
     * 
     * @param boId
     * @return
     */

    public ProcInstBizObjInfo getProcInstBizObjInfoByBoId(String boId) {
        // 根据单据Id从数据库取得流程相关实例的ProcinstBizObjInfo
        return storeManger.getProcessStorer().getProcInstBizObjInfoByBoId(boId);
    }
}
