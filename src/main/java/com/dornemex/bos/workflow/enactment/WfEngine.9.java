package com.dornemex.bos.workflow.enactment;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.service.job.util.Xml;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.WfDirectCreateProcessEvent;
import com.dornemex.bos.workflow.biz.event.WfEventProducer;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ActivityEvent;
import com.dornemex.bos.workflow.define.ActualParameterCollection;
import com.dornemex.bos.workflow.define.ActualParameterDef;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.FormalParameterCollection;
import com.dornemex.bos.workflow.define.FormalParameterDef;
import com.dornemex.bos.workflow.define.FormalParameterMode;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.ProcessEvent;
import com.dornemex.bos.workflow.enactment.trace.WfLogger;
import com.dornemex.bos.workflow.engine.core.IFlowParser;
import com.dornemex.bos.workflow.exception.TransactionRollbackException;
import com.dornemex.bos.workflow.metas.EventProcMetaInfo;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.metas.WfEngineEventEnum;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.bos.workflow.store.EventStorer;
import com.dornemex.bos.workflow.util.EngineConfig;
import com.dornemex.bos.workflow.util.WfDbUtil;
import com.dornemex.util.Configuration;
import com.dornemex.util.ConfigurationItem;
import com.dornemex.util.db.SQLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class WfEngine {
    /**
     * 日志记录
     */
    protected final static Logger logger = Logger.getLogger(WfEngine.class);

    private int state = 0;

    private Context context;

    private WfLogger wfLogger;

    private WfProcessServiceMgr processServiceMgr;

    private WfEventProducer eventProducer;

    private HashMap applicationRunState;

    public void getValueToOutput(ActivityDef activityDef, AssignmentInfo assignmentInfo, WfProcess procInst)
            throws BOSException, WfException {

        ManpowerActivityDef manpowerActDef = (ManpowerActivityDef) activityDef;
        ApplicationDef appDef = manpowerActDef.getRelatedApplication();
        ActualParameterCollection actualParamCol = manpowerActDef.getActualParameters();

        Map paramDefMapOutput = new HashMap();
        Map paramDefMapOutputVal = new HashMap();

        FormalParameterCollection formalParms = appDef.getFormalParameters();
        for (int i = 0; i < formalParms.size(); i++) {
            FormalParameterDef paramDef = formalParms.get(i);
            // Only OUT parameters without a business object id are collected. They are keyed by
            // parameter ID, so a repeated ID keeps the last definition.
            if (paramDef.getMode().equals(FormalParameterMode.OUT)) {
                // 忽略业务输出参数
                if (paramDef.getBoId() == null || paramDef.getBoId().equals("")) {
                    paramDefMapOutput.put(paramDef.getID(), paramDef);
                }
            }
        }
        paramDefMapOutputVal = this.getValueForPrams(paramDefMapOutput, activityDef, assignmentInfo);

        Iterator iterator = paramDefMapOutput.values().iterator();

        /**给output 参数赋值*/
        while (iterator.hasNext()) {
            FormalParameterDef paramDef = (FormalParameterDef) iterator
                    .next();
            // The parameter index points into the activity's actual parameter list. If it is past
            // the end, that parameter is logged and skipped so the remaining outputs are still
            // assigned.
            if (paramDef.getIndex() >= actualParamCol.size()) {
                // 流程定义复制节点问题造成下标越界，运行期兼容该问题
                logger.error("流程定义复制节点问题造成下标越界，运行期兼容该问题");
                continue;
            }
            ActualParameterDef actualParam = (ActualParameterDef) actualParamCol.getObject(paramDef
                    .getIndex());
            String dataName = actualParam.getDataField().getName();

            Object paramValue = paramDefMapOutputVal.get(paramDef.getID());
            // Only the "Performer" value is a list. An array data field gets it as Person[]. A
            // single-value field gets the first element, which is always the current user, or null
            // for an empty list.
            if (paramValue instanceof List) {
                List list = (List) paramValue;
                Object[] obj = new Person[list.size()];
                if (actualParam.getDataField().isArray()) {
                    procInst.getProcessContext().setDataFieldValue(dataName, list.toArray(obj));
                } else {
                    // 不是复数的，取第1个
                    if (list != null && list.size() > 0) {
                        procInst.getProcessContext().setDataFieldValue(dataName, list.get(0));
                    } else {
                        procInst.getProcessContext().setDataFieldValue(dataName, null);
                    }
                }
            } else {
                // Parameters whose names getValueForPrams does not recognise have no map entry, so
                // their data field is set to null here.
                procInst.getProcessContext().setDataFieldValue(dataName, paramValue);
            }
        }

        // Storing happens whenever any output parameter was collected, even if every one was
        // skipped for a bad index.
        if (paramDefMapOutput.size() > 0) {
            procInst.getProcessContext().storeToDb();
        }
    }

    /**
     * Builds values by parameter name for a fixed set of names. A null, empty or unknown name
     * produces no entry.
     */
    private Map getValueForPrams(Map map, ActivityDef activityDef, AssignmentInfo assignmentInfo)
            throws BOSException {
        AssignmentInfo[] assigns = getAssignmentByActInstId(assignmentInfo.getActInstId());
        List performers = new ArrayList();
        Person curentPerson = getPariticipantProvider().getPersonByUserId(this.context(),
                assignmentInfo.getUserId());
        // The current user is added first, ahead of the users of completed assignments.
        performers.add(curentPerson);
        int count = assigns.length;
        for (int i = 0; i < count; i++) {
            AssignmentInfo assign = assigns[i];
            // Null assignments and assignments without a user id are ignored. Of the rest, only
            // COMPLETED ones add a performer.
            if (assign == null) {
                continue;
            }
            String userId = assign.getUserId();
            if (userId == null) {
                continue;
            }
            if (assign.getState().equals(WfAssignmentState.COMPLETED)) {
                Person person = getPariticipantProvider().getPersonByUserId(this.context(), userId);
                performers.add(person);
            }
        }
        Map retVal = new HashMap();
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            FormalParameterDef paramDef = (FormalParameterDef) it.next();
            Object result = null;
            if (paramDef.getName() != null) {
                if (paramDef.getName().equals("")) {
                    continue;
                } else if (paramDef.getName().equals("activityID")) {
                    String activityId = activityDef.getID();
                    retVal.put(paramDef.getID(), activityId);
                } else if (paramDef.getName().equals("activityName")) {
                    // The same locale tag is used for the process name below.
                    String activityName = activityDef.getName(new Locale("L2"));
                    retVal.put(paramDef.getID(), activityName);
                } else if (paramDef.getName().equals("activityInstID")) {
                    String actInstId = assignmentInfo.getActInstId();
                    retVal.put(paramDef.getID(), actInstId);
                } else if (paramDef.getName().equals("processName")) {
                    String procDefName = assignmentInfo.getProcDefName(new Locale("L2"));
                    retVal.put(paramDef.getID(), procDefName);
                } else if (paramDef.getName().equals("Performer")) {
                    result = performers;
                    retVal.put(paramDef.getID(), result);
                } else if (paramDef.getName().equals("processInstID")) {
                    String procInstId = assignmentInfo.getProcInstId();
                    retVal.put(paramDef.getID(), procInstId);
                }
            }
        }
        return retVal;
    }

    public boolean isRunning() {
        // Only state value 1 counts as running.
        if (state == 1) {
            return true;
        }
        return false;
    }

    public WfEventProducer getEventProducer() {
        return eventProducer;
    }

    public void setEventProducer(WfEventProducer eventProducer) {
        this.eventProducer = eventProducer;
    }

    /**
     * 设置事件驱动流程的关联关系
     * 
     * @param eventProcMetaInfos
     * @throws WfException 
     */
    public void setEventProcRelation(EventProcMetaInfo[] eventProcMetaInfos)
            throws WfException {
        // A null or empty array does nothing. SQL and data access errors are rethrown as
        // WfException, keeping the cause.
        if (eventProcMetaInfos != null && eventProcMetaInfos.length > 0) {
            try {
                EventStorer storer = getStoreManager().getEventStorer();
                storer.createEventProcRelation(eventProcMetaInfos);
            } catch (java.sql.SQLException e) {
                throw new WfException(e.getMessage(), e);
            } catch (DataAccessException e) {
                throw new WfException(e.getMessage(), e);
            }
        }
    }

    public WfProcessServiceMgr getProcessServiceMgr() {
        return processServiceMgr;
    }

    private WfCorrelationMatchMgr correlationMatchMgr;

    public WfCorrelationMatchMgr getCorrelationMatchMgr() {
        return this.correlationMatchMgr;
    }

    /**
     * The counters are volatile so readers on other threads see the latest written value.
     */
    private volatile long usedTime = 0;

    public long getUsedTime() {
        return usedTime;
    }

    public void increaseUsedTime(long time) {
        usedTime += time;
    }

    private volatile int newProcessInstCount = 0;

    public int getNewProcessInstCount() {
        return newProcessInstCount;
    }

    public void increaseNewProcessInstCount() {
        newProcessInstCount++;
    }

    private volatile int completeProcessInstCount = 0;

    public int getCompleteProcessInstCount() {
        return completeProcessInstCount;
    }

    public void increaseCompleteProcessInstCount() {
        completeProcessInstCount++;
    }

    public int getWfQueueSize() {
        return -1;
    }

    private WfEventService eventSvc = new WfEventService();

    public WfEventService eventService() {
        return eventSvc;
    }

    private static IFlowParser parser;
    static {
        // The parser is created by reflection while the class initialises. On any failure it stays
        // null and the error is logged, but class initialisation still succeeds.
        try {
            Class cls = Class.forName("com.dornemex.bos.workflow.engine.parser.FlowParser");
            parser = (IFlowParser) cls.newInstance();
        } catch (Exception e) {
            parser = null;
            logger.error("{com.dornemex.bos.workflow.engine.parser.FlowParser}没有部署!", e);
        }

    }

    /**
     * This map is shared by all engine instances because it is static.
     */
    private static ConcurrentHashMap engineMap = new ConcurrentHashMap();

    /**
     * Registration order matters. Handlers from wf_events.xml go first, then the built-in ones,
     * then those under the "Workflow" configuration item "events", then the three process-end
     * handlers. If "Workflow", "events" or its "event" list is missing, the method returns early,
     * so the process-end handlers are not registered either.
     */
    private static void initWfEventHandlers(WfEngine engine) {
        { // 注册系统内置自动执行事件功能
            Map<String/*event*/, String/*handler*/> sysEvents = new HashMap<String, String>();
            // The key is the handler class name and the value is the event name. Registration
            // below passes them back in event, handler order.
            sysEvents.put("com.dornemex.eas.base.multiapprove.ext.app.AutoApproveForExecutor", ActivityEvent.OnActivitiyInit.getName());

            Iterator iter;

            try {
                Document doc = Xml.load("wf_events.xml");
                if (doc != null) {
                    NodeList list = doc.getElementsByTagName("event");
                    for (int i = 0; i < list.getLength(); i++) {
                        String name = null;
                        try {
                            // <event name="XXX" handler="YYY">
                            Node node = list.item(i);
                            NamedNodeMap attributes = node.getAttributes();
                            name = attributes.getNamedItem("name").getNodeValue();
                            String handler = attributes.getNamedItem("handler").getNodeValue();
                            // A file entry whose handler class is one of the built-in handlers is
                            // skipped, so that handler is registered only under its built-in
                            // event.
                            if (!sysEvents.containsKey(handler)) {
                                registerEventHandler(engine, name, handler);
                            }
                        } catch (Throwable t) {
                            String message = "wf_events.xml got error.";
                            if (name != null) {
                                message += name;
                            }
                            logger.error(message);
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("load {wf_events.xml} failed!", e);
            }

            iter = sysEvents.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
                registerEventHandler(engine, entry.getValue(), entry.getKey());
            }
        }

        ConfigurationItem root = Configuration.getInstance().getConfigItem("Workflow");
        if (root == null) {
            return;
        }
        ConfigurationItem events = root.getChild("events");
        if (events == null) {
            return;
        }
        List list = events.getChildren("event");
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            ConfigurationItem item = (ConfigurationItem) list.get(i);
            Map event = item.getProperties();
            String name = (String) event.get("name");
            String className = (String) event.get("handler");
            registerEventHandler(engine, name, className);
        }
        // 流程结束标记
        registerEventHandler(engine, ProcessEvent.OnProcessAborted.getName(),
                "com.dornemex.eas.base.message.app.DynaAppend4ProcessHandler");
        registerEventHandler(engine, ProcessEvent.OnProcessComplete.getName(),
                "com.dornemex.eas.base.message.app.DynaAppend4ProcessHandler");
        registerEventHandler(engine, ProcessEvent.OnProcessTerminated.getName(),
                "com.dornemex.eas.base.message.app.DynaAppend4ProcessHandler");
    }

    /**
     * Any Throwable while loading or instantiating the class, including a class that is not found,
     * is logged and the handler skipped. A false return from the event service is also only
     * logged, so registration never throws.
     */
    private static void registerEventHandler(WfEngine engine, String event, String className) {
        Object handler = null;
        try {
            Class cls = Class.forName(className);
            handler = cls.newInstance();
        } catch (Throwable e) {
            logger.warn("init activity event handler {" + className + "} failed!", e);
            return;
        }
        boolean b = engine.eventService().registerEventHandler(event, handler);
        if (!b) {
            logger.warn("init activity event handler failed, {" + event + "}is an invalid event, or {"
                    + className + "} is an invalid eventHandler!");
        }
    }

    /**
     * 查询业务单是否已启动工作流
     */
    public boolean selectProcessRecordForduplicateCommit(String bizObjID) {

        Connection cn = null;
        PreparedStatement stmt = null;
        boolean isRecord = false;

        ResultSet res = null;

        // Only relations created within the last getRecordTimeOut minutes count. With a timeout of
        // 5 at 10:00, rows after 09:55 match.
        int outminute = EngineConfig.getInstance().getRecordTimeOut();
        Calendar c = Calendar.getInstance();

        c.add(Calendar.MINUTE, -outminute);
        Timestamp createTime = new Timestamp(c.getTime().getTime());

        try {
            cn = WfDbUtil.getConnection(this.context);

            String sql = "select FPROCINSTID from T_WFR_ProinstBizObjRelation where FBizObjID = ? and FCreatedTime > ?;";
            stmt = cn.prepareStatement(sql);
            stmt.setString(1, bizObjID);
            stmt.setTimestamp(2, createTime);

            res = stmt.executeQuery();
            if (res.next()) {
                isRecord = true;
            }
        } catch (SQLException e) {
            logger.error("selectProcessRecordForduplicateCommit", e);
        } finally {
            com.dornemex.util.db.SQLUtils.cleanup(res, stmt, cn);
        }
        return isRecord;
    }

    /**
     * 流程上的运行标记, 记录运行次数和时间
     * @param id, 用于区分运行期流程实例的关键字，如:ActivityDef.getId()
     */
    public void putApplicationRunMark(String id, String text) {
        // All run-mark methods do nothing when automatic priority trimming is disabled in the
        // engine configuration.
        if (!EngineConfig.getInstance().isAutoTrimPriority()) {
            return;
        }
        // The lock on the map keeps the read-modify-write of the count atomic across threads; the
        // same lock is used by the removal and the check.
        synchronized (applicationRunState) {
            ApplicationRunState ars = null;
            if (applicationRunState.containsKey(id)) {
                ars = (ApplicationRunState) applicationRunState.get(id);
            } else {
                ars = new ApplicationRunState();
                ars.setActivityDefId(id);
                ars.setNum(0);
                ars.setText(text);
            }
            // A new entry starts at 0 and becomes 1 here. The time is reset on every mark. The
            // text is kept only from the first mark for an id.
            ars.setNum(ars.getNum() + 1);
            ars.setTime(System.currentTimeMillis());
            applicationRunState.put(id, ars);
        }
    }

    /**
     * 移除流程上的运行标记
     */
    public void removeApplicationRunMark(String id) {
        if (!EngineConfig.getInstance().isAutoTrimPriority()) {
            return;
        }
        synchronized (applicationRunState) {
            if (applicationRunState.containsKey(id)) {
                ApplicationRunState ars = (ApplicationRunState) applicationRunState.get(id);
                // When the count reaches 0 or below, the entry is dropped, so needAutoTrimPriority
                // returns 0 for that id afterwards.
                int n = ars.getNum() - 1;
                if (n <= 0) {
                    applicationRunState.remove(id);
                } else {
                    ars.setNum(n);
                    applicationRunState.put(id, ars);
                }
            }
        }
    }

    /**
     * 是否需要自动调整节点在启动时的优先级
     * @param id
     * @return
     *	0：不需要处理
     *	1：数量和运行时长超过较低一级的阈值
     *	2：数量和运行时长超过最低一级的阈值
     */
    public int needAutoTrimPriority(String id) {
        if (!EngineConfig.getInstance().isAutoTrimPriority()) {
            return 0;
        }
        synchronized (applicationRunState) {
            if (!applicationRunState.containsKey(id)) {
                return 0;
            }
            ApplicationRunState ars = (ApplicationRunState) applicationRunState.get(id);
            // The lower level is checked first, so when both thresholds are met the result is 1.
            // For example, with lower 10 instances/30 min, lowest 20/60 min, 25 instances and 70
            // min since the last mark, the result is 1. Time is measured from the most recent
            // mark, not the first.
            if (ars.getNum() >= EngineConfig.getInstance().getAutoTrimPriorityLowerNum()
                    && System.currentTimeMillis() - ars.getTime() >= EngineConfig
                            .getInstance().getAutoTrimPriorityLowerTime()) {
                logger.info(ars.getText() + "[" + ars.getActivityDefId() + "]" + " has more than "
                        + EngineConfig.getInstance().getAutoTrimPriorityLowerNum()
                        + " instances, and runned for a long time(more than "
                        + EngineConfig.getInstance().getAutoTrimPriorityLowerTime() / 60000L
                        + " minutes)");
                return 1;
            } else if (ars.getNum() >= EngineConfig.getInstance()
                    .getAutoTrimPriorityLowestNum()
                    && System.currentTimeMillis() - ars.getTime() >= EngineConfig
                            .getInstance().getAutoTrimPriorityLowestTime()) {
                logger.info(ars.getText() + "[" + ars.getActivityDefId() + "]" + " has more than "
                        + EngineConfig.getInstance().getAutoTrimPriorityLowestNum()
                        + " instances, and runned for a long time(more than "
                        + EngineConfig.getInstance().getAutoTrimPriorityLowestTime() / 60000L
                        + " minutes)");
                return 2;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns the performers(executors) of a process 
     * by the process executor type.
     * 
     * @param procInstId
     * @param processExecutorType
     * @return a list of persons
     * @throws WfException
     */
    public List getPersonsByProcessExecutor(String procInstId, String processExecutorType)
            throws WfException {
        WfProcess wfProcess = this.getProcessInst(procInstId);
        return wfProcess.getPersonsByProcessExecutor(processExecutorType);
    }

    /**
     * 根据传递的BOSID, 直接启动WF流程
     * @param event
     * @throws WfException
     */
    public void acceptWfDirectCreateProcessEventSupport(WfDirectCreateProcessEvent event) throws WfException {
        // TransactionRollbackException is rethrown untouched and not written to the engine log.
        // Any other failure is logged and rethrown as a WfException, with non-WfException causes
        // wrapped.
        try {
            acceptWfDirectCreateProcessEvent(event);
        } catch (TransactionRollbackException e) {
            throw e;
        } catch (Throwable t) {
            logger.warn(t.getMessage(), t);
            wfLogger.addWfEngineLog(LogTypeEnum.ERROR, WfEngineEventEnum.ACCEPTEVENT,
                    "direct create process inst error, boId:" + event.getBoId(),
                    "direct create process inst error, boId:" + event.getBoId(), t);
            if (t instanceof WfException) {
                throw (WfException) t;
            } else {
                throw new WfException(t);
            }
        }
    }

    public void acceptWfDirectCreateProcessEvent(WfDirectCreateProcessEvent event)
            throws WfException {
        String procDefId = event.getProcDefId();
        WfProcessMgr processMgr = this.getProcessMgr(procDefId);
        // An unknown process definition id ends here with a WfException before any instance is
        // created.
        if (processMgr == null) {
            throw new WfException("Can't find processDef with id:" + procDefId);
        }
        ProcessDef processDef = processMgr.getProcessDef();
        ActivityDef firstActDef = this.getFirstManpowerActivityDef(processDef);

        // The instance starts at the first manpower activity of the definition, using the event's
        // user and business object id.
        this.createProcInst(event.getUserId(), event.getProcDefId(), firstActDef.getID(), event
                .getBoId());
    }

}
