/*
 * Runs workflow execution for one AIS and solution pair. Each engine is built lazily under the key
 * "ais|solution" and kept in a static map until destroy removes it. Construction wires
 * collaborators in a fixed order (store manager, logger, definition manager, messaging, event
 * handlers, cache manager, participant provider), and start then marks the engine running. An
 * incoming business event without an assignment id is matched to a process definition by start
 * condition and role tests and starts a new instance. An event with an assignment id writes that
 * assignment's output parameters into the process context and completes it.
 */
package com.dornemex.bos.workflow.enactment;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.framework.ejb.EJBFactory;
import com.dornemex.bos.kscript.runtime.Interpreter;
import com.dornemex.bos.metadata.function.FunctionObjectInfo;
import com.dornemex.bos.service.ORMServiceLocation;
import com.dornemex.bos.service.job.util.Xml;
import com.dornemex.bos.sql.util.StringUtil;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.SubmitAssignResult;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.WfLogConfig;
import com.dornemex.bos.workflow.biz.BizProcInfo;
import com.dornemex.bos.workflow.biz.DefaultBizProcFinder;
import com.dornemex.bos.workflow.biz.FunctionHelper;
import com.dornemex.bos.workflow.biz.IBizProcFinder;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.biz.WfDirectCreateProcessEvent;
import com.dornemex.bos.workflow.biz.event.WfEventProducer;
import com.dornemex.bos.workflow.botp.IBotpProvider;
import com.dornemex.bos.workflow.cleaner.ProcessContextCleaner;
import com.dornemex.bos.workflow.cust.app.impl.WfRoleUtils;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ActivityEvent;
import com.dornemex.bos.workflow.define.ActualParameterCollection;
import com.dornemex.bos.workflow.define.ActualParameterDef;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.AssignmentEvent;
import com.dornemex.bos.workflow.define.BasicType;
import com.dornemex.bos.workflow.define.ConditionDef;
import com.dornemex.bos.workflow.define.ConditionType;
import com.dornemex.bos.workflow.define.DataFieldDef;
import com.dornemex.bos.workflow.define.ExpressionCollection;
import com.dornemex.bos.workflow.define.ExpressionDef;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.define.FormalParameterCollection;
import com.dornemex.bos.workflow.define.FormalParameterDef;
import com.dornemex.bos.workflow.define.FormalParameterMode;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.ProcessEvent;
import com.dornemex.bos.workflow.define.StartActivityDef;
import com.dornemex.bos.workflow.define.TransitionCollection;
import com.dornemex.bos.workflow.define.TransitionDef;
import com.dornemex.bos.workflow.define.extended.ApproveActivityDef;
import com.dornemex.bos.workflow.define.extended.ManualDecisionActivityDef;
import com.dornemex.bos.workflow.enactment.cache.IWfCacheManager;
import com.dornemex.bos.workflow.enactment.cache.WfCacheManagerTxWapper;
import com.dornemex.bos.workflow.enactment.message.WfMessageManager;
import com.dornemex.bos.workflow.enactment.message.WfMessageSender;
import com.dornemex.bos.workflow.enactment.queue.impl.WfTransQueueEntry;
import com.dornemex.bos.workflow.enactment.trace.WfLogUtils;
import com.dornemex.bos.workflow.enactment.trace.WfLogger;
import com.dornemex.bos.workflow.engine.core.FlowContextLoader;
import com.dornemex.bos.workflow.engine.core.FlowProfileLoader;
import com.dornemex.bos.workflow.engine.core.IFlowCache;
import com.dornemex.bos.workflow.engine.core.IFlowParser;
import com.dornemex.bos.workflow.engine.core.Mutex;
import com.dornemex.bos.workflow.engine.core.ThreadCache;
import com.dornemex.bos.workflow.engine.core.thread.DumpBizAlterInfo;
import com.dornemex.bos.workflow.engine.core.thread.WfAssignEventHandler;
import com.dornemex.bos.workflow.engine.core.thread.WfAssignExecutor;
import com.dornemex.bos.workflow.engine.core.thread.WfBizEventHandler;
import com.dornemex.bos.workflow.engine.core.thread.WfDirectCreateProcessEventHandler;
import com.dornemex.bos.workflow.event.WfEvent;
import com.dornemex.bos.workflow.event.WfEventPolicy;
import com.dornemex.bos.workflow.exception.BizObjectNotFoundException;
import com.dornemex.bos.workflow.exception.MissMatchParticipantException;
import com.dornemex.bos.workflow.exception.TransactionRollbackException;
import com.dornemex.bos.workflow.exception.engine.WfEngineNotRunningException;
import com.dornemex.bos.workflow.extscheme.mailApprove.microsoft.MicroSoftGraphWorker;
import com.dornemex.bos.workflow.metas.AssignCollection;
import com.dornemex.bos.workflow.metas.AssignInfo;
import com.dornemex.bos.workflow.metas.DataTypeEnum;
import com.dornemex.bos.workflow.metas.EventProcMetaInfo;
import com.dornemex.bos.workflow.metas.IOption;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.OptionFactory;
import com.dornemex.bos.workflow.metas.OptionInfo;
import com.dornemex.bos.workflow.metas.OptionType;
import com.dornemex.bos.workflow.metas.ProcInstBizObjInfo;
import com.dornemex.bos.workflow.metas.ProcInstInfo;
import com.dornemex.bos.workflow.metas.ProcessDefOperationEnum;
import com.dornemex.bos.workflow.metas.ProcessInstEventEnum;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.metas.WfEngineEventEnum;
import com.dornemex.bos.workflow.metas.WorkflowLogItem;
import com.dornemex.bos.workflow.participant.IParticipantProvider;
import com.dornemex.bos.workflow.participant.ParticipantProviderFactory;
import com.dornemex.bos.workflow.participant.PerformerType;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.bos.workflow.participant.PersonAllInfo;
import com.dornemex.bos.workflow.security.IPermissionProvider;
import com.dornemex.bos.workflow.service.WorkCalendarService;
import com.dornemex.bos.workflow.store.ActivityStorer;
import com.dornemex.bos.workflow.store.EventStorer;
import com.dornemex.bos.workflow.store.ProcessStorer;
import com.dornemex.bos.workflow.store.StoreManager;
import com.dornemex.bos.workflow.store.WorkItemStorer;
import com.dornemex.bos.workflow.timeliness.TimelinessProvider;
import com.dornemex.bos.workflow.transaction.SnapshotRecorder;
import com.dornemex.bos.workflow.util.EngineConfig;
import com.dornemex.bos.workflow.util.PermissionUtil;
import com.dornemex.bos.workflow.util.ScriptUtil;
import com.dornemex.bos.workflow.util.WfDbUtil;
import com.dornemex.bos.workflow.util.WfRoleInvoke;
import com.dornemex.bos.workflow.util.WorkflowClusterConfig;
import com.dornemex.bos.workflow.util.WorkflowLogUtil;
import com.dornemex.bos.workflow.util.WorkflowUtils;
import com.dornemex.bos.workflow.workcalendar.IWorkCalendarDayProvider;
import com.dornemex.cbos.process.vm.model.Flow;
import com.dornemex.eas.base.multiapprove.MultiApproveInfo;
import com.dornemex.eas.base.param.util.ParamManager;
import com.dornemex.eas.base.permission.IUser;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.basedata.org.CtrlUnitInfo;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.jdbc.rowset.IRowSet;
import com.dornemex.util.Configuration;
import com.dornemex.util.ConfigurationItem;
import com.dornemex.util.LowTimer;
import com.dornemex.util.ObjectUtils;
import com.dornemex.util.StringUtils;
import com.dornemex.util.db.SQLUtils;
import com.dornemex.util.enums.EnumUtils;
import com.dornemex.util.objbuddy.BuddyObjectFactory;
import com.dornemex.util.objbuddy.IBuddyObject;
import com.dornemex.util.profile.ObjectProfileInterceptor;
import com.dornemex.util.profile.ProfileConfig;
import com.dornemex.util.profile.ThreadProfileContext;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 单一的WfEngine实例和单一的ais+solution组一起使用
 *
 * WfEngine 流程引擎
 *
 * One engine in a static map shared by all engines; startAll, stopAll and restartAll walk every
 * entry. Reads go through the cache manager or the store manager, and events reach the policies in
 * registration order.
 *
 * 流程引擎。这个类作为流程引擎的入口，提供启动流程，提交动作，审批动作及授理动作的直接接口。
 * 实现用户提交的动作，创建流程实例并启动和把待办转换为已办。
 * 
 * 流程引擎.
 */
public final class WfEngine
{	
	/**
	 * Data-field name under which calcAssignOutput stores, in the process context, the id of the
	 * assignment being executed; it is the first value written there for each execution.
	 */
	public static final String LAST_PROCESSED_ASSIGN = "$LAST_PROCESSED_ASSIGN$";
	
	/**
	 * Companion object built for this engine at the end of construction; its initialize failure is
	 * only logged. The lifecycle methods report to it by name ("start", "stop", "restart",
	 * "clearCache", "resetWorkerThread"), and destroy terminates it.
	 */
	private final IBuddyObject buddy ;
	
    protected static final Logger logger = Logger.getLogger(WfEngine.class);
    
    /**
     * Implementation class names loaded by reflection: the parser in the static initializer and
     * the cache in initFlowCache. They are not referenced at compile time, so a missing class only
     * surfaces when that code runs.
     */
    private static final String FLOW_PARSER = "com.dornemex.bos.workflow.engine.parser.FlowParser";
    private static final String FLOW_CACHE = "com.dornemex.bos.workflow.engine.adapter.FlowCache";
    
    /**
     * Static parser shared by all engines. It stays null when the static initializer cannot load
     * or instantiate FLOW_PARSER, and getFlowParser then returns null to every caller.
     */
    private static IFlowParser parser;
    
    private StoreManager	storeManager;
    
    private WfDefinitionMgr definitionMgr;
    
    /**
     * Full "ais|solution" key; it is also this engine's key in engineMap, and destroy removes the
     * entry by it.
     */
    private String	wfEngineKey;

    private String	wfSolution;

    private String	wfAis;

    private WfMessageManager wfMessageManager;
    
    private WfMessageSender wfMessageSender;
    
    private IWfCacheManager		cacheMgr;

    /**
     * Event policies in registration order; addEventPolicy keeps at most one policy per id, and
     * handleEvent walks the list front to back.
     */
    private ArrayList	eventPolicies = new ArrayList();

    private Locale locale;

    /**
     * Current context for this engine, shared by every thread that uses it. getEngine(key, ctx)
     * overwrites it whenever a non-null ctx is passed to an existing engine, and context() fills
     * it lazily with the built-in administrator context when it is null.
     */
    private Context	context;

    private IParticipantProvider participantProvider;

    private IPermissionProvider permissionProvider;

    private IBotpProvider botpProvider;

    private IWorkCalendarDayProvider workCalendarDayProvider;

    private IBizProcFinder bizProcFinder;
    
    
    public static final int NOT_RUNNING = 0;
    public static final int RUNNING = 1;
    
    /**
     * Lifecycle flag, either NOT_RUNNING or RUNNING; start and stop switch it under the engine
     * lock, and getEngine refuses to hand out an engine whose flag is not RUNNING.
     */
    private int state = NOT_RUNNING;
    private WfLogConfig	 logConfig = new WfLogConfig();
    
    private WfLogger wfLogger;
    /**
     * First context seen by init; initContext assigns it only while it is still null, so later
     * setContext calls do not change it.
     */
    private Context initCtx;
    
    public Date createdDate = new Date();
    
    private WfEventProducer		eventProducer;
    
    private WfProcessServiceMgr processServiceMgr;
    
    private WfCorrelationMatchMgr		correlationMatchMgr;
    
    /**
     * Map from activity-definition id to ApplicationRunState counters, guarded by synchronizing on
     * the map itself. It is created after init() and cleared by stop.
     */
    private HashMap applicationRunState;
    
    private IFlowCache flowCache;
    
    private FlowContextLoader flowContextLoader ;
    
    private FlowProfileLoader profileLoader;
    
    // 清除无效的 t_wfr_transqueque 项
    private static void clearInvalidTransqueue(Context ctx)
    {
        // Deletes every trans-queue row whose process instance no longer exists in t_wfr_procinst.
        // Any failure is logged as a warning and swallowed, so engine construction continues. The
        // finally block closes the statement and connection whether or not the delete ran.
        Connection cn = null;
        Statement smt = null;

        try
        {
            cn = WfDbUtil.getConnection(ctx);
            smt = cn.createStatement();

            // 删除 procinst 丢失的 trans queue 记录
            String sql = "delete from t_wfr_transqueque where not exists(select fprocinstid from t_wfr_procinst where fprocinstid=t_wfr_transqueque.fprocinstid)";
           
            // The update count drives the warning: for example, 3 orphaned rows yield "{3}
            // transqueue items were deleted because their procinsts were lost!", while 0 rows log
            // nothing.
            int i = executeUpdate(sql, smt);
            
            if (i > 0)
            {
                String msg = new StringBuilder("{").append(i) .append("} transqueue items were deleted because their procinsts were lost!").toString();
                
                logger.warn(msg);
            }
        }
        catch (Throwable t)
        {
            logger.warn("remove invalid transqueue items failed!", t);
        }
        finally
        {
            WfDbUtil.cleanup(smt, cn);
        }
    }

    /**
     * @param key ais|solution
     * @throws WfException
     */
    private WfEngine(String key) throws WfException
    {
    	// The key is split at the first '|': "demo|eas" gives ais "demo" and solution "eas", and
    	// "|eas" gives an empty ais and the IllegalArgumentException below. A key with no '|'
    	// makes substring(0, -1) throw StringIndexOutOfBoundsException before any check runs.
    	String solution = key.substring(key.indexOf('|') + 1);
		String ais = key.substring(0, key.indexOf('|'));

		if (ais == null || ais.length() == 0) {
			throw new IllegalArgumentException("ais is empty");
		}

		if (solution == null || solution.length() == 0) {
			throw new IllegalArgumentException("solution is empty");
		}

		this.wfAis = ais;
		this.wfSolution = solution;

		this.createdDate = new Date();

		this.wfEngineKey = key;
    	
    	// A new engine has no locale yet, so this installs Locale("l2"). getContextInternal and
    	// getNewContext later pass that locale into the contexts they build.
    	if (getLocale() == null)
    	{
    		setLocale(new Locale("l2"));
    	}
    	
    	// The flow cache must exist before the loaders. At this point both context and cacheMgr
    	// are still null, so context() goes through getContextInternal, which takes the
    	// simulateLogin path. If that login fails, the loaders and the queue cleanup receive a
    	// null context.
    	this.initFlowCache();
    	this.flowContextLoader = new FlowContextLoader(this.context());
    	this.profileLoader = new FlowProfileLoader(this.context());
    	WfEngine.clearInvalidTransqueue(this.context());
    	
        // init() must run before buddy is created; a WfException from init or initFlowCache aborts
        // construction, so getEngine never stores a half-built engine.
        this.init();
        this.applicationRunState = new HashMap() ;
        // buddy is final and assigned last; an initialize failure is logged and does not stop the
        // engine from being returned.
        buddy = BuddyObjectFactory.getInstance(this);
        try {
	        buddy.initialize();
        }catch(Throwable e){
        	logger.warn(e.getMessage(),e);
        }
    }
    
    private void initFlowCache() throws WfException{
    	// Instantiates FLOW_CACHE by reflection and hands it this engine. Any failure is logged
    	// and rethrown as WfException, which aborts the constructor.
    	try {
    		Class c = Class.forName(WfEngine.FLOW_CACHE);
    		
    		this.flowCache = (IFlowCache) c.newInstance();
    		
    		this.flowCache.setEngine(this);
    	}
    	catch (Exception e) {
			WfEngine.logger.error("{"+WfEngine.FLOW_CACHE+"}\u6ca1\u6709\u90e8\u7f72!",e);
			throw new WfException(e);
		}
    }
    
    private void initStoreManager()
    {
    	this.storeManager = new StoreManager(this);
    }
    
    private void initContext()
    {
    	// Captures the context resolved during construction as initCtx, only the first time.
    	Context ctx = this.context() ;
    	
    	if( this.initCtx == null) this.initCtx = ctx ;
    }
    
    private void initLogConfig()
    {
    	setLogConfig( EngineConfig.getInstance().getLogConfig() ) ;
    }

    private void initCacheManager() throws WfException
    {
    	// The cache manager is a transactional wrapper around this engine, and its init() must
    	// succeed before the participant provider and later init steps run.
    	this.cacheMgr = new WfCacheManagerTxWapper(this);
    	
    	cacheMgr.init();
    }
       
    private void initWfLogger() {
    	this.wfLogger = new WfLogger(this.storeManager);
	}
    
    private void logEngineCreationEvent() {
    	// A true result from checkLogLevel means the INFO entry is filtered out, the same sense
    	// used by every other checkLogLevel test in this class; a logging failure is only warned.
    	if(this.wfLogger.checkLogLevel(LogTypeEnum.INFO)) return ;
    	
    	try{
    		 this.wfLogger.addWfEngineLog(LogTypeEnum.INFO, WfEngineEventEnum.CREATE,"engine init.", "");
    	}catch(Throwable e ) {
    		WfEngine.logger.warn("WfLogger error.",e);
    	}
	}
    
    private void initDefinitionMgr() {
    	this.definitionMgr = new WfDefinitionMgr(this);
	}
    
    private void initParticipantProvider() throws WfException
    {
        this.participantProvider = this.getPariticipantProvider() ;
    }
    
    private void initMessageManager() {
    	// Created only if absent, so repeated init calls keep the existing manager.
    	if ( this.wfMessageManager == null ) {
    		this.wfMessageManager = new WfMessageManager();
    	}
	}
    
    private void initMessageSender() throws WfException {
		// The sender is created once but init() is called each time this method runs.
		if ( this.wfMessageSender == null ) {
			this.wfMessageSender = new WfMessageSender(this);
		}
		this.wfMessageSender.init();
	}

    private void init() throws WfException
    {
        // Order matters: Mutex needs the context first, WfLogger is built from storeManager, and
        // the creation event needs wfLogger. Event handlers are registered on eventSvc, which
        // already exists because field initializers run before the constructor body. The cache
        // manager precedes the participant provider and the background workers.
        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder().append("workflow engine begin init, ais : ").append(this.getEngineAis()) .append(", solution : ").append(this.getEngineSolution()).toString());
        }
        
        
        Mutex.init(context());
        this.initStoreManager() ;
        this.initContext() ;
        this.initLogConfig() ;
        this.initWfLogger() ;
        this.logEngineCreationEvent() ;
        this.initDefinitionMgr() ;
        this.initMessageManager();
        this.initMessageSender();
        this.initCommonEventRelation();
        this.initProcessServiceMgr() ;
        this.initCorrelationMatchMgr();
        initWfEventHandlers(this);
        this.initCacheManager() ;
        this.initParticipantProvider();
        this.initDumpBizAlterInfo();
        this.initMailApproveWorker();
        
        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder().append("workflow engine end init, ais : ").append(this.getEngineAis()) .append(", solution : ").append(this.getEngineSolution()).toString());
        }
        
    }
    
    private void initDumpBizAlterInfo()
    {
    	// Queues the business-change dump job for this engine's context; it runs once per engine
    	// construction.
    	DumpBizAlterInfo.enqueue(this.context());
    }
    
    private void initMailApproveWorker()
    {
    	// Only when the "license" ORM service location is local, starts one worker thread named
    	// with the engine's AIS, using the context field resolved earlier in construction. Each
    	// engine built on such a node starts its own thread.
    	ORMServiceLocation loc = new ORMServiceLocation("license");
    	if(loc.isLocal()) {
	        MicroSoftGraphWorker dispatchTask = new MicroSoftGraphWorker(this.context);
	        Thread t = new Thread(dispatchTask);
	        t.setName(new StringBuilder("MicroSoftGraphWorker_").append(this.context.getAIS()).toString());
	        t.start();
    	}
    }
    
    private void initCleaner() {
    	// Queues the process-context cleaner only when the "license" service location is local;
    	// start calls this only on a master, group or stand-alone cluster node.
    	ORMServiceLocation loc = new ORMServiceLocation("license");
    	if(loc.isLocal())
    		ProcessContextCleaner.enqueue(this.context());
	}

	private void initProcessServiceMgr() throws WfException {
		this.processServiceMgr = new WfProcessServiceMgr(this);
	}
    
    private void initCorrelationMatchMgr() {
    	this.correlationMatchMgr = new WfCorrelationMatchMgr(this);
    }
    
    private void initCommonEventRelation() {
		this.eventProducer = new WfEventProducer(this);
	}
    
    /**
     * Returns the shared static parser, which is null if it failed to load.
     */
    public static IFlowParser getFlowParser(){
    	return WfEngine.parser;
    }
    
    public static String getFlowDescription(ProcessDef def) {

    	// Produces two XML comment blocks, each preceded by two CRLF pairs: "\r\n\r\n<!--" +
    	// diagram + "-->" followed by the same wrapping around the micro-program dump.
    	Flow flow = WfEngine.getFlowParser().parse(def);
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append("\r\n\r\n<!--")
			.append(flow.dumpDiagram())
			.append("-->");
    	
    	sb.append("\r\n\r\n<!--")
			.append(flow.dumpMicroPrograms())
			.append("-->");
    	return sb.toString();
    }
    
    public static WfEngine getEngine(String key,Context inCtx) throws WfException {
    	// The fast path reads the concurrent map without locks and, for an existing engine,
    	// replaces its shared context with inCtx when given. Creation runs under both the class
    	// lock and the map lock, re-checks the key, then constructs, starts and only afterwards
    	// stores the engine. A failed construction or start therefore leaves no entry and the next
    	// call retries. The ctx is applied only on the fast path; a newly created engine keeps the
    	// context it built for itself.
    	WfEngine engine = null ;
    	
    	if(WfEngine.engineMap.containsKey(key)) 
    	{
    		engine =(WfEngine)WfEngine.engineMap.get(key);
    		//此处不允许用ctx，而应为用户上下文。
    		if(inCtx != null)
    			engine.setContext(inCtx);
    		// An engine that exists but was stopped is not restarted here; callers get
    		// WfEngineNotRunningException until start or restart is called.
    		if(WfEngine.RUNNING != engine.getState() ) {
    			throw new WfEngineNotRunningException("WfEngine["+key+"] is not running!");
    		}
    		
    		return engine;
    	}
    	
    	synchronized(WfEngine.class) //哪怕只在此代码段头放了synchronized,在多CPU中，也无法判决containsKey
    	{
    		synchronized(WfEngine.engineMap) { 
    			if(WfEngine.engineMap.containsKey(key)) {//如上方只有粗脚镣式synch时，在此有必要重判这个条件
    				engine =(WfEngine)WfEngine.engineMap.get(key);
    			}
    			else
    			{
    				engine = new WfEngine(key);
    				//合法化引擎：这可能是抛异常的危险区！
    				engine.start();
    				WfEngine.engineMap.put(key,engine);
    			}
    		}
    		//---------------------初始化Engine后，在此判断合法性
    		if(WfEngine.RUNNING != engine.getState() )
    		{
    			throw new WfEngineNotRunningException("WfEngine["+key+"] is not running!");
    		}
    		//---------------------如果上面抛异常，这里就进不来了
    		return engine;
    	}
    }
    
    public static WfEngine getEnginenew(String key) throws WfException {
    	// Same lookup and creation as getEngine(key, ctx), but it neither sets a context nor
    	// checks the running state, so it can return a stopped engine.
    	WfEngine engine = null ;
    	
    	if(WfEngine.engineMap.containsKey(key)) 
    	{
    		engine =(WfEngine)WfEngine.engineMap.get(key);
    		
    		return engine;
    	}
    	
    	synchronized(WfEngine.class) //哪怕只在此代码段头放了synchronized,在多CPU中，也无法判决containsKey
    	{
    		synchronized(WfEngine.engineMap) { 
    			if(WfEngine.engineMap.containsKey(key)) {//如上方只有粗脚镣式synch时，在此有必要重判这个条件
    				engine =(WfEngine)WfEngine.engineMap.get(key);
    			}
    			else
    			{
    				engine = new WfEngine(key);
    				//合法化引擎：这可能是抛异常的危险区！
    				engine.start();
    				WfEngine.engineMap.put(key,engine);
    			}
    		}
    		return engine;
    	}
    	
    }
    
    /**
     * 当没有特别指定solution的时候启动默认solution即eas
     */
    public static WfEngine getEngine(String ais, String solution) throws WfException {
        // A null solution defaults to "eas": getEngine("demo", null) resolves the key "demo|eas".
        if(solution == null) {
           solution = "eas";   //solution不能为空
        }
    	return getEngine(ais + "|" + solution);
    }
    
    public static WfEngine getEngine(String key) throws WfException{
    	return WfEngine.getEngine(key,(Context)null);
    }

    public static WfEngine getEngine(Context ctx) throws WfException
    {
        WfEngine engine = null;
        // Builds the key from the context, with "eas" substituted for a null solution, and passes
        // the context on, so an existing engine's shared context becomes ctx.
        String ais = ctx.getAIS();
        String solution = ctx.getSolution();
        
    	if(solution == null) {
	       solution = "eas";   //solution不能为空
        }
    	
        String key = ais + "|" + solution;
        engine = getEngine(key,ctx);
        return engine;
    }

    public static boolean exist(String ais, String solution) throws WfException {
    	// Reports only whether an entry exists for the key; the engine found may be stopped.
    	synchronized(WfEngine.class)
    	{
    		synchronized(WfEngine.engineMap) 
			{
    	    	return engineMap.containsKey(ais + "|" + solution) ;
    		}
    	}
    }
    
    public Context getInitContext() { return this.initCtx;}
    
    public WfLogger getWfLogger() { return this.wfLogger;}

	public WfLogConfig getLogConfig()
	{
		return logConfig;
	}

	public void setLogConfig(WfLogConfig logConfig)
	{
		this.logConfig = logConfig;
	}
	public synchronized static void clearCacheAll() throws WfException
	{
		// Clears the cache of every registered engine under the class lock and the map lock,
		// skipping null entries.
		if(WfEngine.engineMap != null && WfEngine.engineMap.size() > 0) 
    	{
			synchronized(WfEngine.class)
	    	{
				synchronized(WfEngine.engineMap) 
				{
					Iterator it = WfEngine.engineMap.values().iterator();
					
					while (it.hasNext())
					{
						WfEngine engine = (WfEngine) it.next();
						if(engine == null) continue;
						
						engine.clearCache();
					}
				}
	    	}
    	}
	}

    public void clearCache() throws WfException {
       // Empties this engine's cache manager, then notifies buddy.
       cacheMgr.cleanUp();
       buddy.operationPerformed("clearCache");
    }
    
    public IPermissionProvider getPermissionProvider() {        
        // Lazily instantiates the configured permission provider under the engine lock, with a
        // second null check inside. When no class name is configured it returns null and tries
        // again on the next call. Reflection failures are logged and turned into
        // IllegalArgumentException naming the class.
        if ( this.permissionProvider != null) { return this.permissionProvider; }
        synchronized(this)
        {
        	if(this.permissionProvider == null) 
        	{
        		String permissionProviderClassName = EngineConfig.getInstance().getPermissionProvider();
        		if (permissionProviderClassName != null)
        		{
        			try
        			{
        				Class permissionProviderClass = Class.forName(permissionProviderClassName);        				
        				this.permissionProvider = (IPermissionProvider) permissionProviderClass.newInstance();
        			}
        			catch (IllegalAccessException ex1)
        			{
        				logger.warn(new StringBuilder().append("PraticipantProvider init error. Cause: " ).append(ex1.getMessage()).toString());  
        				throw new IllegalArgumentException(new StringBuilder().append("not found PermissionProvider[" ).append(permissionProviderClassName).append("]!") .toString());
        			}
        			catch (InstantiationException ex1)
        			{
        				logger.warn(new StringBuilder().append("PraticipantProvider init error. Cause: " ).append(ex1.getMessage()).toString());        
        				throw new IllegalArgumentException(new StringBuilder().append("not found PermissionProvider[" ).append(permissionProviderClassName).append("]!") .toString());
        			}
        			catch (ClassNotFoundException ex1)
        			{
        				logger.warn(new StringBuilder().append("PraticipantProvider init error. Cause: " ).append(ex1.getMessage()).toString());        
        				throw new IllegalArgumentException(new StringBuilder().append("not found PermissionProvider[" ).append(permissionProviderClassName).append("]!") .toString());
        			}
        		}
        	}
        }//synch
        
        return this.permissionProvider ;
    }


    public IBotpProvider getBotpProvider() {
        // Same lazy, double-checked construction as the permission provider: null when
        // unconfigured, IllegalArgumentException when the class cannot be loaded or instantiated.
        if ( this.botpProvider != null) { return this.botpProvider; }
        synchronized(this){
        	if(this.botpProvider == null)
	        {
		        String botpProviderClassName = EngineConfig.getInstance().getBotpProvider();
		        if (botpProviderClassName != null)
		        {
	                try
	                {
	                    Class botpProviderClass = Class.forName(botpProviderClassName);
	
	                    this.botpProvider = (IBotpProvider) botpProviderClass.newInstance();
	                }
	                catch (IllegalAccessException ex1)
	                {
	                    logger.warn(new StringBuilder().append("BotpProvider init error. Cause: ").append(ex1.getMessage()) .toString());
	
	                    throw new IllegalArgumentException(new StringBuilder() .append("not found BotpProvider[").append(botpProviderClassName).append("]!") .toString());
	                }
	                catch (InstantiationException ex1)
	                {
	                    logger.warn(new StringBuilder().append("BotpProvider init error. Cause: ").append(ex1.getMessage()) .toString());
	
	                    throw new IllegalArgumentException(new StringBuilder() .append("not found BotpProvider[").append(botpProviderClassName).append("]!") .toString());
	                }
	                catch (ClassNotFoundException ex1)
	                {
	                    logger.warn(new StringBuilder().append("BotpProvider init error. Cause: ").append(ex1.getMessage()) .toString());
	
	                    throw new IllegalArgumentException(new StringBuilder() .append("not found BotpProvider[").append(botpProviderClassName).append("]!") .toString());
	                }
		        }
	        }
        }//synch
        return this.botpProvider ;
    }
    
    public IWorkCalendarDayProvider getWorkCalendarDayProvider() {
    	// Like the other providers, except that a null or empty class name falls back to the
    	// WorkCalendarService singleton, so this returns non-null unless reflection fails.
    	if ( this.workCalendarDayProvider != null) { return this.workCalendarDayProvider; }
        synchronized(this){
        	if(this.workCalendarDayProvider == null) 
	        {
		        String workCalendarDayProviderClassName = EngineConfig.getInstance().getWorkCalendarDayProvider();
		        if (workCalendarDayProviderClassName != null && workCalendarDayProviderClassName.length() != 0)
		        {
	                try {
	                    Class workCalendarDayProviderClass = Class.forName(workCalendarDayProviderClassName);
	                    this.workCalendarDayProvider = (IWorkCalendarDayProvider) workCalendarDayProviderClass.newInstance();
	                }
	                catch (IllegalAccessException ex1) {
	                    logger.warn(new StringBuilder().append("WorkCalendarDayProvider init error. Cause: ").append(ex1.getMessage()) .toString());
	
	                    throw new IllegalArgumentException(new StringBuilder() .append("not found WorkCalendarDayProvider[").append(workCalendarDayProviderClassName).append("]!") .toString());
	                }
	                catch (InstantiationException ex1) {
	                    logger.warn(new StringBuilder().append("WorkCalendarDayProvider init error. Cause: ").append(ex1.getMessage()) .toString());
	
	                    throw new IllegalArgumentException(new StringBuilder() .append("not found WorkCalendarDayProvider[").append(workCalendarDayProviderClassName).append("]!") .toString());
	                }
	                catch (ClassNotFoundException ex1) {
	                    logger.warn(new StringBuilder().append("WorkCalendarDayProvider init error. Cause: ").append(ex1.getMessage()) .toString());
	
	                    throw new IllegalArgumentException(new StringBuilder() .append("not found WorkCalendarDayProvider[").append(workCalendarDayProviderClassName).append("]!") .toString());
	                }
		        }
		        else {
		        	workCalendarDayProvider = WorkCalendarService.getInstance();
		        }
	        }
        }//synch
        return this.workCalendarDayProvider ;
    }

    public String getServerKey()
    {
        return EngineConfig.getInstance().getServerKey();
    }
    
    /**
     * 获取工作流引擎的项目名
     */
    public String getEngineAis()
    {
        return this.wfAis;
    }

    public String getEngineKey()
    {
        return this.wfEngineKey;
    }

    /**
     * 获取工作流引擎的Solution
     */
    public String getEngineSolution()
    {
        return this.wfSolution;
    }

	private String getMessageTitle(java.util.Locale local, String userID,WfBizEvent event)
			throws WfException {
		StringBuffer titlebuffer = new StringBuffer();
		titlebuffer
				.append("\u6267\u884c \u4e1a\u52a1\u529f\u80fd\uff1a[ ");
		FunctionObjectInfo functionInfo = FunctionHelper.getFunctionObjectInfo(context, event.getFuncName());
		String functionAlias = FunctionHelper.getFunctionAlias(functionInfo);
		titlebuffer.append(functionAlias != null ? functionAlias : event
				.getFuncName());
		titlebuffer
				.append(" ],  \u4e1a\u52a1\u64cd\u4f5c\uff1a[ ");
		
		String operationAlias = FunctionHelper.getFunctionOperationAlias(functionInfo, event.getOperationName());
		titlebuffer.append(operationAlias == null || "".equals(operationAlias) ? event.getOperationName()
				: operationAlias);
		titlebuffer
				.append(" ] . \u7531\u4e8e\u60a8\u7684\u7528\u6237\u6ca1\u6709\u7ed1\u5b9a\u4eba\u5458\uff0c\u65e0\u6cd5\u542f\u52a8\u6d41\u7a0b");
		titlebuffer.append("\n\u8c03\u8bd5\u4fe1\u606f\uff1a");
		titlebuffer.append(new StringBuilder(String
				.valueOf(event.getFuncName())).append(" : ").append(
				event.getOperationName()).toString());
		return titlebuffer.toString();
	}

	public void acceptEventSupport(WfBizEvent event) throws WfException {
		// TransactionRollbackException is rethrown untouched and unlogged. Any other failure is
		// logged, recorded against the process instance (with OnAssignmentFailed raised) for
		// assignment events, or recorded as an engine error for creation events, and then rethrown
		// as WfException. Failures while recording are only logged, so the original exception
		// still propagates.
		try {
			acceptEvent(event);
        }catch (TransactionRollbackException e){
            throw e;
		} catch (Throwable t) {
			logger.warn(t.getMessage(), t);
			if(!StringUtils.isEmpty(event.getAssignmentId())) {
				try {
					StringBuffer buffer = new StringBuffer();
					buffer.append(new StringBuilder("boId:").append(event.getBoId()).toString()).append("\n");
					buffer.append(new StringBuilder("assignId").append(event.getAssignmentId()).toString()).append("\n");
					WfAssignment assignment = getAssignment(event.getAssignmentId());
					buffer.append(new StringBuilder("errorStackTrace")
					.append(StringUtils.stackToString(t)).toString());
					// The error text carries the business object id, the assignment id and the
					// full stack trace of the original failure.
					wfLogger.addWfProcessInstLog(LogTypeEnum.ERROR,ProcessInstEventEnum.COMMON, assignment.getMeta().getProcInstId(),buffer.toString());
					eventService().raiseAssignmentEvent(AssignmentEvent.OnAssignmentFailed, assignment, null);
				} catch (Throwable t1) {
					logger.warn(t1.getMessage(), t1);
				}
			} else {
				wfLogger.addWfEngineLog(LogTypeEnum.ERROR,WfEngineEventEnum.ACCEPTEVENT, new StringBuilder("create process inst error, boId:").append(event.getBoId()).toString(),  new StringBuilder("create process inst error, boId:").append(event.getBoId()).toString() ,t);
			}
			if (t instanceof WfException)
				throw (WfException) t;
			throw new WfException(t);
		}

	}

	public void acceptEvent(WfBizEvent event)
            throws WfException {
		// Profiling enter and exit are paired through the finally block; both read the same flag,
		// so they match unless the flag changes mid-call.
		if(ProfileConfig.getInstance().logWfEngine)
			ThreadProfileContext.getInstance().enter(getClass().getName(), "acceptEvent", null);
		try {
			long fulltime = System.currentTimeMillis();
			// no assignment yet: the event starts a new process instance
			if (event.getAssignmentId() == null)
				acceptCreateProcessInstEvent(event);
			else
				acceptAssignmentEvent(event);

			if(logger.isDebugEnabled())
				logger.debug(new StringBuilder("wfEngine.acceptEvent full cost: ").append(System.currentTimeMillis()-fulltime).toString());
        } finally {
			if(ProfileConfig.getInstance().logWfEngine)
				ThreadProfileContext.getInstance().exit();
        }
	}

	private void acceptCreateProcessInstEvent(WfBizEvent event) throws WfException {

		// For creation, boMap maps the business object id to itself; an empty id leaves the map
		// empty.
		Map boMap = new HashMap(1);
		if (event.getBoId() != null && event.getBoId().length() > 0)
			boMap.put(event.getBoId(), event.getBoId());
		BOSUuid boid = BOSUuid.read(event.getBoId());
		String bosType = boid.getType().toString();
		
		String fullFuncName = event.getFuncName();
		// Splits the function name at its last dot: "a.b.Bill" gives package "a.b" and function
		// "Bill". A name without a dot makes substring(0, -1) throw.
		String functionName = fullFuncName.substring(fullFuncName
				.lastIndexOf(".") + 1, fullFuncName.length());
		String packageName = fullFuncName.substring(0, fullFuncName
				.lastIndexOf("."));
		String actionName = event.getOperationName();
		String personId = null;
		// An "sp_PersonId" extend property, when non-empty, replaces the event's user id as the
		// identity used to find the Person.
		personId = (String) event.getExtendProperty("sp_PersonId");
		if( StringUtil.isEmpty(personId))
			personId = event.getUserId();
		Person person = getPariticipantProvider().getPersonByUserId(context(), personId);
		// A missing Person, or one with a blank user id, stops creation silently: a warning is
		// logged and recorded, and no exception reaches the caller.
		if (person == null ||person.getUserId()==null || person.getUserId().trim().length() == 0) {
			StringBuffer buffer = new StringBuffer();
			buffer
					.append("Can not start process,");
	        buffer.append("because the user has no corresponding person! ");
	
			buffer.append("userId:");
			buffer.append(new StringBuilder(String.valueOf(event.getUserId()))
					.append(",").toString());
			buffer.append(new StringBuilder("boId:").append(event.getBoId())
					.append(",").toString());
			buffer.append("fullFunctionName : ");
			buffer.append(new StringBuilder(String.valueOf(fullFuncName))
					.append(",").toString());
			buffer.append("action : ");
			buffer.append(actionName);

			String str = buffer.toString();
			logger.warn(str);
			try {
				wfLogger.addWfEngineLog(LogTypeEnum.WARN,WfEngineEventEnum.CREATE, "", str);
            } catch (Throwable t) {
				logger.error("wflog error.", t);
			}
			return;
		}
		BizProcInfo matchedBizProcInfo = null;

		BizProcInfo bizProcInfoArray[] = null;
		
		// A user without an employee id is matched as PerformerType.USER; otherwise the business
		// object id is placed in ThreadCache under "OBJECT_ID" before matching as EMPLOYEE.
		if(person.getUserId()!=null&&person.getEmployeeId()==null) {
		    bizProcInfoArray = getBizProcFinder().findProcDef( person, PerformerType.USER,functionName,packageName,actionName );
		} else {
			ThreadCache.put("OBJECT_ID",event.getBoId());
		    bizProcInfoArray = getBizProcFinder().findProcDef( person, PerformerType.EMPLOYEE,functionName,packageName,actionName );
		}

		if ((bizProcInfoArray == null) || (bizProcInfoArray.length == 0)) {
			// The "CTRL_SHIFT_ALT" extend property set to "true" turns each "cannot start" outcome
			// in this method into a RuntimeException for the caller instead of a logged warning
			// and silent return.
			if ("true".equals(event.getExtendProperty("CTRL_SHIFT_ALT"))) {
 				throw new RuntimeException("找不到当前用户可发起的流程，请检查各流程定义第一个人工节点的参与人和任务。");
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("找不到当前用户可发起的流程，请检查各流程定义第一个人工节点的参与人和任务。");
			buffer
					.append("Can not start process, can't find matched processDef by person!");
			
			buffer.append("UserID:");			
			buffer.append(event.getUserId());
			buffer.append(",");
			if(person.getEmployeeId()==null)
			    buffer.append("or because the user has no corresponding person! ");
			
			buffer.append(new StringBuilder("boId:").append(event.getBoId())
					.append(",").toString());
			buffer.append("fullFunctionName : ");
			buffer.append(new StringBuilder(String.valueOf(fullFuncName))
					.append(",").toString());
			buffer.append("action : ");
			buffer.append(actionName);
			
			try {
				wfLogger.addWfEngineLog(LogTypeEnum.WARN,WfEngineEventEnum.CREATE, buffer.toString(),buffer.toString());
            } catch (Throwable t) {
				logger.error("wflog error.", t);
			}
			return;
		}
		// Returns null both when the business object cannot be loaded and when no definition's
		// start condition holds; both cases reach the condition-mismatch branch below.
		matchedBizProcInfo=findMatchedBizProcInfo(event.getBoId(),bizProcInfoArray);

		if (matchedBizProcInfo != null) {
	
			ProcessInstInfo infos[] = getProcessInstanceByHoldedObjectId(event
					.getBoId());
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					// An instance of the same definition whose state starts with "open." blocks a
					// second start for this business object; instances of other definitions do
					// not.
					if (matchedBizProcInfo.getProcDefId().equals(infos[i].getProcDefId()) && infos[i].getState().startsWith("open.")) {
						if ("true".equals(event.getExtendProperty("CTRL_SHIFT_ALT"))) {
		 					throw new RuntimeException("当前单据已经在流程中，不能触发多个流程。");
						}
						logger.error(new StringBuilder("bill {")
								.append(event.getBoId())

								.append(
										"} has triggered process instance of {")
								.append(infos[i].getProcDefId())
								.append("}, procInstId=")
								.append(infos[i].getProcInstId())
								.toString());
						StringBuffer buffer = new StringBuffer();
						buffer.append("当前单据已经在流程中，不能触发多个流程。");
						buffer
								.append("Can not start process,because another same procinst is running!");
						
						buffer.append("UserID:");						
						buffer.append(new StringBuilder(String.valueOf(event
								.getUserId())).append(",").toString());
						buffer.append(new StringBuilder("boId:").append(
								event.getBoId()).append(",").toString());
						try {
							wfLogger.addWfEngineLog(LogTypeEnum.WARN,WfEngineEventEnum.CREATE, matchedBizProcInfo.getProcDefId(), buffer.toString());
                        } catch (Throwable t) {
							logger.error("wflog error.", t);
						}
						return;
					}
				}

			}
			try {
				WfRuntimeStat.incAssignCount();
				WfProcess process = createProcInst(event.getId(), event
						.getUserId(), matchedBizProcInfo.getProcDefId(),
						matchedBizProcInfo.getProcStartActDefId(), boMap, event
								.getParams(), event.getExtendProperties());
                
                String methodPK = (String)event.getExtendProperty("methodPK");
                
                if(methodPK != null){
                	process.getId();
	                if(methodPK.contains(bosType)){
	                	methodPK = methodPK.replace(bosType, "");
	                }
                }
			
				//下一节点传参
				try {
					// When the extend properties carry "DesignateNextActivityPerformerWhenSubmit",
					// a log record holding those performers, the caller, the new instance id and
					// the definition hash is written through the user context passed as "userCtx".
					// Failures here are only logged and do not undo the created instance.
					Map<String, Object> extendProps = event.getExtendProperties();
					if(extendProps != null && extendProps.size() > 0){
						Map<String, ArrayList<String>> nextActs = (Map<String, ArrayList<String>>)extendProps.get("DesignateNextActivityPerformerWhenSubmit");
						if(nextActs != null && nextActs.size() > 0){
							Context userCtx = (Context) extendProps.get("userCtx");
							JSONObject jsonInfo = new JSONObject();
							jsonInfo.put("nextActs", nextActs);
							jsonInfo.put("assign",null);
							jsonInfo.put("caller", new ObjectUuidPK(event.getUserId()));
							jsonInfo.put("procinstId", process.getId());
							jsonInfo.put("procDefHash", process.getData().getProcDefHashValue());
							IObjectPK logPk = WorkflowLogUtil.beginLogByLocal(userCtx, WorkflowLogItem.TO_DO_LIST_NEXTACTS, jsonInfo);
							WorkflowLogUtil.endLogByLocal(userCtx, logPk);
						}
					}
				} catch (Exception e) {
					logger.error("DesignateNextActivityPerformerWhenSubmit.error:",e);
				}
				//下一节点传参 end
            } catch (Throwable t) {
				if ("true".equals(event.getExtendProperty("CTRL_SHIFT_ALT"))) {
					throw new RuntimeException("创建流程失败，原因：" + t.getMessage(), t);
				}
				try {
					// The "$HAS_SENT_ERROR_MSG$" property marks the event, so a retried event
					// sends the failure message at most once; message failures are ignored.
					if(!"true".equals(event.getExtendProperty("$HAS_SENT_ERROR_MSG$"))) {
						event.putExtendProperty("$HAS_SENT_ERROR_MSG$", "true");
						String procDefId = matchedBizProcInfo.getProcDefId();
						java.util.Locale locale =new java.util.Locale("l2");
						String procDefName = getProcessMgr(procDefId).getProcessDef().getName(locale);
						ErrMessageSender.MessageContent content = new ErrMessageSender.MessageContent(locale, new StringBuilder("创建流程实例失败！流程名称：").append(procDefName).toString(), new StringBuilder("流程定义ID：").append(procDefId).toString());
						ErrMessageSender.send(this, event.getUserId(), new ErrMessageSender.MessageContent[]{content}, t);
					}
				} catch (Throwable t1) {

                }
				if (t instanceof WfException)
					throw (WfException) t;
				throw new WfException(
								new StringBuilder(
										"createProcInst failed! procDefId=")
										.append(
												matchedBizProcInfo.getProcDefId())
										.toString(), t);
			}
		}else {
			
			if ("true".equals(event.getExtendProperty("CTRL_SHIFT_ALT"))) {
 				throw new RuntimeException("流程定义的启动条件与单据不匹配，请检查流程定义开始节点的出口连接上的条件。");
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("流程定义的启动条件与单据不匹配，请检查流程定义开始节点的出口连接上的条件。");
			buffer
					.append("Can not start process,can't find matched processDef by condition!");
			buffer.append("UserID:");
			buffer.append(event.getUserId());
			buffer.append(",");
			buffer.append(new StringBuilder("boId:").append(event.getBoId()).append(",").toString());
			buffer.append("fullFunctionName : ");
			buffer.append(new StringBuilder(String.valueOf(fullFuncName))
					.append(",").toString());
			buffer.append("action : ");
			buffer.append(actionName);
			try {
				wfLogger.addWfEngineLog(LogTypeEnum.WARN,WfEngineEventEnum.CREATE, buffer.toString(),buffer.toString());
            } catch (Throwable t) {
				logger.error("wflog error.", t);
			}
			return;

		}

	}

	
	/**
	 * 接受任务完成的事件。
	 * @param event BOS工作流业务事件。
	 * @throws WfException
	 */
	public void acceptAssignmentEvent(WfBizEvent event) throws WfException {
		
		// Unlike creation, the boMap here stays empty when the event has no business object id.
		Map boMap = new HashMap(1);

		if(event.getBoId()!=null && event.getBoId().length()>0){
			boMap.put(event.getBoId(), event.getBoId());
		}

		long l=System.currentTimeMillis();
		
		final WfAssignment assign = getAssignment(event.getAssignmentId());
		
		// Assignments already COMPLETED, CANCELED or REJECTED, or whose activity instance state
		// starts with "closed", are skipped with a warning and no error.
		if(assign.state().equals(WfAssignmentState.COMPLETED)||assign.state().equals(WfAssignmentState.CANCELED)||assign.state().equals(WfAssignmentState.REJECTED)){
			logger.warn("任务("+assign.getId()+")提交成功，但因为已被处理或撤消无法执行。");
			return;
		}else if (assign.getActInst().state().startsWith("closed")){
			logger.warn("任务("+assign.getId()+")提交成功，但因为活动已关闭，无法执行("+assign.getActInstId()+")。");			
			return;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("acceptEvent(1) getAssignment() cost:").append(System.currentTimeMillis()-l).toString());
			l=System.currentTimeMillis();
		}
		
		// Designated next performers and "lastRealLocale" are written into the process context
		// before execution, so the output calculation that follows sees them.
		final ProcessContext ctx = getProcessInst(assign.getProcInstId()).getProcessContext();

		if (event.getExtendProperties() != null) {
			Map performers = (Map) event.getExtendProperties().get("DesignateNextActivityPerformerWhenSubmit");
			if (performers != null) {
				ctx.putDataFieldValues(performers);
			}

			Locale lastRealLocale = (Locale) event.getExtendProperty("lastRealLocale");
			if (lastRealLocale != null) {
				ctx.putDataFieldValue("lastRealLocale", lastRealLocale);
			}
		}

		try {
			// Calls the private WfAssignment overload directly, so execution always runs inline
			// here instead of going through WfAssignExecutor.
			executeAssignment(boMap, assign);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			if (e instanceof com.dornemex.bos.workflow.exception.TransactionRollbackException)
				throw (com.dornemex.bos.workflow.exception.TransactionRollbackException) e;
			else if (e instanceof WfException)
				throw (WfException) e;
			else
				throw new WfException(e);
		}
		

		if(logger.isDebugEnabled()){
			logger.debug("WfEngine.acceptEvent execute assignment total cost : "+(System.currentTimeMillis()-l)+"ms");
		}
			
	}
   
	/**
	 * 获得与业务对象匹配的启动条件对应的业务流程信息。
	 * @param boID 业务对象Id。
	 * @param bizProcInfos 业务流程信息数组。
	 * @return 匹配的业务流程信息。
	 * @throws WfException
	 */
	private BizProcInfo findMatchedBizProcInfo(String boID, BizProcInfo[] bizProcInfos) throws WfException {

		// Any failure to load the business object is logged and treated as "no match" by returning
		// null.
		IObjectValue bizObject;
		try {
			bizObject = getBizObject(boID);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		
		return findMatchedBizProcInfo(bizObject, bizProcInfos);
	}
	
	/**
	 * 获得第一个启动条件对业务对象成立的业务流程信息。
	 * @param bizObject 业务对象。
	 * @param bizProcInfos 业务流程信息数组。
	 * @return 匹配的业务流程信息，无匹配时为null。
	 */
	public BizProcInfo findMatchedBizProcInfo(IObjectValue bizObject, BizProcInfo[] bizProcInfos) throws WfException {
		// Returns the first entry, in array order, whose start condition holds for bizObject, or
		// null when none does. An empty start condition falls back to the condition on the
		// transition from the start activity into the entry's start activity; a non-empty one is
		// evaluated as a script without the definition's inner variables.
		for( int i=0,size=bizProcInfos.length; i<size; i++ ) {
			
			final BizProcInfo bizProcInfo = bizProcInfos[i];

			final String tStartCondition = bizProcInfo.getStartCondition();

			// 未设启动条件时按启动连接弧的条件判断
			if ( StringUtils.isEmpty(tStartCondition) ) {
				
				WfProcessMgr wfProcessMgr = getProcessMgr(bizProcInfo.getProcDefId());
				// Disabled definitions are skipped only on this transition-based path.
				if (!wfProcessMgr.getData().isEnable())
					continue;
				
				ActivityDef startActivityDef = wfProcessMgr.getProcessDef().getActivityDef(bizProcInfo.getProcStartActDefId());
				TransitionCollection transitionCollection = startActivityDef.getIncomingTransitions();
				StartActivityDef start = wfProcessMgr.getProcessDef().getStartActivity();
				TransitionDef transitionDef = null;
				// Only an incoming transition whose source is the definition's start activity
				// counts; without one the entry is skipped.
				for (int j = 0; j < transitionCollection.size(); ++j) {
					TransitionDef incoming = transitionCollection.get(j);
					if (incoming.getFrom().equals(start)) {
						transitionDef = incoming;
						break;
					}
				}
				if (transitionDef == null) {
					continue;
				}
				// A transition whose condition type is not CONDITION accepts the entry
				// immediately, with no script or role test.
				if (ConditionType.CONDITION.equals(transitionDef.getCondition().getConditionType())) {
					// 获取连接的条件
					ConditionDef conditionDef = transitionDef.getCondition();
					ExpressionCollection expressionCollection = conditionDef.getXpressionList();
					boolean conditionIsEmpty = false;
					ExpressionDef express=null;
					if (expressionCollection == null || expressionCollection.size() == 0)
						conditionIsEmpty = true;
					else{
						// Only the first expression of the transition's list is evaluated; a
						// missing or blank first expression counts as true.
						express = expressionCollection.get(0);
						if (express == null || StringUtils.isEmpty(express.toString())) {
							conditionIsEmpty = true;
						}
					}
					
					boolean tested = true;
					
					// 进行条件判断
					if( !conditionIsEmpty && express != null) {	
						// Evaluated with the definition's inner variables available alongside
						// "__processTrigger".
						tested = evalScript( bizObject, express.toString(), wfProcessMgr.getProcessDef());
					}
					if (tested){
						// 进行角色条件的判断
						boolean applierTest = false;
						// The applier test runs only when both the role id and the applier
						// property name are set. A role id with a blank property name leaves
						// applierTest false, which the combination below then sees as a failed
						// test.
						boolean orgTest = false;
						String roleId = conditionDef.getWfRoleId();
						String applierPropertyName = conditionDef.getWfrAppl();
						if( !StringUtils.isEmpty(roleId) && !StringUtils.isEmpty(applierPropertyName) ) {	
							boolean bInclude = conditionDef.isIncludeRole();
							try {
								if (bizProcInfo.getIsFromRole()!=0) {
									applierTest = WfRoleInvoke.getInstance().test( context,roleId, bizObject, applierPropertyName, bInclude );							
								} else {
									applierTest = WfRoleInvoke.getInstance().test4RoleGroupByApplier( context,roleId, bizObject, applierPropertyName, bInclude );
								}
							} catch (Exception e) {
								applierTest = false;
								logger.error(new StringBuilder("连接弧工作流角色条件判断出错，错误信息为：").append(e.getMessage()).toString());
							}
						}
						// 组织条件判断
						String orgRoleId = conditionDef.getOrgWfRoleId();
						String orgPropName = conditionDef.getWFROrgAttribute();
						if( !StringUtils.isEmpty(orgRoleId) && !StringUtils.isEmpty(orgPropName) ) {	
							boolean orgInclude = conditionDef.isOrgIncludeRole();
							try {
								//判断组织单元属性是否从工作流角色得来
								if (bizProcInfo.getOrgPropIsFromRole()!=0) {
									//组织属性从工作流角色得来则直接从工作流角色判断
									orgTest = WfRoleInvoke.getInstance().testByOrgProName( context,orgRoleId, bizObject, orgPropName, orgInclude );													
								} else {
									//组织属性不是从工作流角色得来则取从工作流角色组中组织单元得来
									orgTest = WfRoleInvoke.getInstance().test4RoleGroupByOrgProName( context, orgRoleId, bizObject, orgPropName, orgInclude );
								}
							} catch (Exception e) {
								orgTest = false;
								logger.error(new StringBuilder("连接弧工作流角色条件判断出错，错误信息为：").append(e.getMessage()).toString());
							}
						}
						
						// Both roles set requires both tests; neither set passes; exactly one set
						// passes on that test alone. For example, roleId set, orgRoleId empty and
						// applierTest true gives tested = true.
						if(!StringUtils.isEmpty(roleId) && !StringUtils.isEmpty(orgRoleId)){
							//申请人和组织单元分别条件设置问题
							tested = applierTest && orgTest;
						}else if(StringUtils.isEmpty(roleId) && StringUtils.isEmpty(orgRoleId)){
							//无条件时
							tested = true;
						}else{
							//其中一个有条件时
							tested = applierTest || orgTest;
						}					
					}
					
					if (tested){
						if(!wfLogger.checkLogLevel(LogTypeEnum.INFO)) {
							wfLogger.addWfEngineLog(LogTypeEnum.INFO, WfEngineEventEnum.ACCEPTEVENT,
									"启动条件成立, 流程定义Id为" + bizProcInfo.getProcDefId(), "启动条件成立, 流程定义Id为"
											+ bizProcInfo.getProcDefId());
						}
						return bizProcInfo;
					}else{
						if(!wfLogger.checkLogLevel(LogTypeEnum.INFO)) {
							wfLogger.addWfEngineLog(LogTypeEnum.INFO, WfEngineEventEnum.ACCEPTEVENT,
									"启动条件不成立, 流程定义Id为" + bizProcInfo.getProcDefId(), "启动条件不成立, 流程定义Id为" + bizProcInfo.getProcDefId());
						}
						continue;
					}
				}else {
					return bizProcInfo;
				}				
			}
			
			boolean tested = false;
			
			// The literal "NOCONDTION" means no condition and passes without evaluation.
			if( "NOCONDTION".equals(tStartCondition))
				tested = true;
			else // 脚本引擎表达式
				tested = evalScript( bizObject, tStartCondition, null);
			
			if(tested){
				
				// 进行角色条件的判断
				boolean applierTest = false;
				boolean orgTest = false;
				String roleId = bizProcInfo.getStartRoleId();
				if( !StringUtils.isEmpty(roleId) ) {	
					// A null include flag counts as include, like "Y" in any case; any other value
					// excludes.
					boolean bInclude = bizProcInfo.getStartRoleInclude()==null||bizProcInfo.getStartRoleInclude().equalsIgnoreCase("Y");
					String applierPropertyName = bizProcInfo.getApplierPropName();
					try {
						if (bizProcInfo.getIsFromRole()!=0) {
							applierTest = WfRoleInvoke.getInstance().test( context,roleId, bizObject, applierPropertyName, bInclude );							
						} else {
							applierTest = WfRoleInvoke.getInstance().test4RoleGroupByApplier( context,roleId, bizObject, applierPropertyName, bInclude );
						}
					} catch (Exception e) {
						applierTest = false;
						logger.error("连接弧工作流角色条件判断出错，错误信息为：", e);
					}
				}
				// 组织条件判断
				String orgRoleId = bizProcInfo.getOrgStartRoleId();
				if( !StringUtils.isEmpty(orgRoleId) ) {	
					boolean orgInclude = bizProcInfo.getOrgStartRoleInclude()==null||bizProcInfo.getOrgStartRoleInclude().equalsIgnoreCase("Y");
					String orgPropName = bizProcInfo.getOrgPropName();
					try {
						//判断组织单元属性是否从工作流角色得来
						if (bizProcInfo.getOrgPropIsFromRole()!=0) {
							//组织属性从工作流角色得来则直接从工作流角色判断
							orgTest = WfRoleInvoke.getInstance().testByOrgProName( context,orgRoleId, bizObject, orgPropName, orgInclude );													
						} else {
							//组织属性不是从工作流角色得来则取从工作流角色组中组织单元得来
							orgTest = WfRoleInvoke.getInstance().test4RoleGroupByOrgProName( context, orgRoleId, bizObject, orgPropName, orgInclude );
						}
					} catch (Exception e) {
						orgTest = false;
						logger.error("连接弧工作流角色条件判断出错，错误信息为：", e);
					}
				}
				// Same combination rule as on the transition path: AND when both roles are set,
				// pass when neither is, otherwise the single configured test decides.
				if(!StringUtils.isEmpty(roleId) && !StringUtils.isEmpty(orgRoleId)){
					//申请人和组织单元分别条件设置问题
					tested = applierTest && orgTest;
				}else if(StringUtils.isEmpty(roleId) && StringUtils.isEmpty(orgRoleId)){
					//无条件时
					tested = true;
				}else{
					//其中一个有条件时
					tested = applierTest || orgTest;
				}
			}			
			
			if(tested){
				if(!wfLogger.checkLogLevel(LogTypeEnum.INFO)) {
					wfLogger.addWfEngineLog(LogTypeEnum.INFO, WfEngineEventEnum.ACCEPTEVENT, "启动条件成立, 流程定义Id为" + bizProcInfo.getProcDefId(),
							"启动条件成立, 流程定义Id为" + bizProcInfo.getProcDefId());
				}
				return bizProcInfo;
			}else{
				if(!wfLogger.checkLogLevel(LogTypeEnum.INFO)) {
					wfLogger.addWfEngineLog(LogTypeEnum.INFO, WfEngineEventEnum.ACCEPTEVENT, "启动条件不成立, 流程定义Id为" + bizProcInfo.getProcDefId(),
							"启动条件不成立, 流程定义Id为" + bizProcInfo.getProcDefId());
				}
				continue;
			}				
		}
		return null;
	}

	/**
	 * 获得业务对象
	 * @param boID BOS多类型ID值。
	 * @return 业务对象。
	 * @throws SQLException
	 * @throws DataAccessException
	 */
	private IObjectValue getBizObject(String boID) throws SQLException, DataAccessException {
		// Loads the object through the DAO for the type encoded in the BOSUuid, using a connection
		// that is always released in finally.
		Connection cn = null;
		try {
			BOSUuid boUuid = BOSUuid.read(boID);
			cn = EJBFactory.getConnection(context);
			return ORMappingDAO.getInstance(boUuid.getType(), context, cn).getValue(new ObjectUuidPK(boUuid));
		}
		finally {
			SQLUtils.cleanup(cn);
		}
	}

	/**
	 * 获得表达式的布尔值。
	 * @param bizObject 业务对象。
	 * @param script 表达式。
	 * @return 布尔值。
	 */
	private boolean evalScript(IObjectValue bizObject, String script, ProcessDef processDef) {
		// The script sees "__processTrigger" bound to the business object, plus the definition's
		// inner variables when processDef is given. Evaluation errors and null results return
		// false. A Boolean is returned as is, a Number is true only when its intValue is 1 (so 1.7
		// counts, 2 does not), and any other type is false.
		assert !StringUtils.isEmpty(script);

		final Interpreter interpreter = new Interpreter(context());
		interpreter.setProperyExprOwnerNullIgore(true);

		Object rtnVal = null;
		try {
			Map map = new HashMap();
			if ( processDef != null ) {
				map.putAll(ScriptUtil.getInnerVariables(processDef));
			}
			map.put( "__processTrigger", bizObject );
			rtnVal = interpreter.eval(script, map);
		} catch (final Throwable e) {
			logger.warn(e.getMessage(), e);
			return false;
		}
		if (rtnVal == null) {
			return false;
		}

		if (rtnVal instanceof Boolean) {
			return ((Boolean) rtnVal).booleanValue();
		}

		if (rtnVal instanceof Number) {
			if (((Number) rtnVal).intValue() == 1) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}
	
	/**
	 * 执行流转。
	 * @param queueEntity 流转队列项。
	 * @throws WfException
	 */
	public void trans(WfTransQueueEntry queueEntity) throws WfException{
		// Resolves the target activity definition from the trimmed toActDefId and hands the
		// transition to the process instance.
		if(ProfileConfig.getInstance().logWfEngine){ ThreadProfileContext.getInstance().enter(this.getClass().getName(),"trans",null); }
		
		try{
			long beginTime = System.currentTimeMillis();

			if(logger.isDebugEnabled()){
				logger.debug("WfEngine.trans() : procInstId : "+queueEntity.procInstId);
			}

			WfProcess procInst = getProcessInst(queueEntity.procInstId);

			WfActivity fromActInst = getActivityInst(queueEntity.fromActInstId);

			ProcessDef procDef = procInst.getDefinition();
			ActivityDef actDef = procDef.getActivityDef(queueEntity.toActDefId.trim());
			
			if( actDef==null ) throw new WfException("Fatal Error. can not transNext, actDef is null");

			try {				
				// The flag is reset to "false" before each transition. A WfException is swallowed
				// only if transInternal switched the flag to "true" while running; otherwise it
				// propagates.
				procInst.getProcessContext().putDataFieldValue("$ISSUSPENDACTIVITYBYNOPERSON", "false");
				procInst.transInternal(fromActInst, actDef,queueEntity.toActInstGroup);
			}catch(WfException ex){
				if(!"true".equals(procInst.getProcessContext().getDataFieldValue("$ISSUSPENDACTIVITYBYNOPERSON"))) {
					throw ex;
				}
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("WfEngine.trans full cost:"+(System.currentTimeMillis()-beginTime));
			}
		}finally{
			if(ProfileConfig.getInstance().logWfEngine){ ThreadProfileContext.getInstance().exit(); }
		}
		
	}
	
	/**
	 * 获取执行上下文。
	 * @return 执行上下文。
	 */
	public Context context() {
		// Prefers a context set by callers; otherwise builds, caches and returns the administrator
		// context, which can be null if that login fails.
		if (context == null) {
			return getContextInternal();
		}
		return context;
	}
	
	public Context getClonedContext() {
		try {
			// Returns a deep copy of the current shared context; if copying fails, the shared
			// instance itself is returned, so callers must not rely on getting a copy.
			return (Context) ObjectUtils.createCopy(getContextInternal());
		} catch (final Throwable e) {
			return getContextInternal();
		}
	}
	
	public void setContext(Context ctx) {
		// Replaces the context shared by all users of this engine, not a per-thread value.
		this.context = ctx;
	}

	

	
	/**
	 * getPariticipantProvider 获取人员分组提供者
	 * @return IParticipantProvider
	 * @throws WfException
	 */
	public IParticipantProvider getPariticipantProvider() throws WfException
	{
		// Double-checked lazy creation through ParticipantProviderFactory under the engine lock.
		if (participantProvider == null)
		{			
			synchronized (this)
			{
				if (participantProvider == null)
				{
					participantProvider = ParticipantProviderFactory
							.getParticipantProvider(this);
				}
			}
		}
		return participantProvider;
	}

	/**
	 * getBizProcFinder 获取业务流程化查找器
	 * @return IBizProcFinder
	 * @throws WfException
	 */
	public IBizProcFinder getBizProcFinder() throws WfException
	{
		// The profiling proxy is chosen by the flag at first use only; the finder is then kept for
		// the engine's life, even if the flag changes later.
		if (bizProcFinder == null)
		{
			synchronized (this)
			{
				if (bizProcFinder == null)
				{
					if (ProfileConfig.getInstance().logWfEngine)
					{
						bizProcFinder = (IBizProcFinder) Proxy.newProxyInstance(Thread.currentThread()
								.getContextClassLoader(), new Class[]
						{IBizProcFinder.class},
								new ObjectProfileInterceptor(new DefaultBizProcFinder(this)));
					}
					else
					{
						bizProcFinder = new DefaultBizProcFinder(this);
					}
				}
			}
		}
		return bizProcFinder;
	}
	
	
	/**
	 * setParticipantProvider 设置人员分组提供者
	 * @param provider
	 * @throws WfException
	 */
	public void setParticipantProvider(IParticipantProvider provider) throws WfException
	{
		// Replacing the provider is allowed only when EngineConfig reports unit-test mode;
		// otherwise it throws.
		if (!EngineConfig.getInstance().isUT())
		{//引擎的可配置性目前只支持UT
			throw new WfException ("not supported!");
		}
		participantProvider = provider;
	}
	
	/**
	 * getProcessInstMeta 根据流程实例id获取流程实例的元数据
	 * @param procInstId 流程实例id
	 * @return ProcessInstInfo 流程实例元数据
	 * @throws WfException
	 */
	public ProcessInstInfo getProcessInstMeta(String procInstId)
	throws WfException
    {
		// Reads the instance record from the process storer, wrapping SQL and data-access failures
		// in WfException; the storer wrappers below follow the same pattern.
		ProcessStorer storer = this.getStoreManager().getProcessStorer();
		try
		{
            return storer.getProcessInstance(procInstId);
		}
		catch(SQLException ex)
		{
			throw new WfException("can not get process instance meta from db.", ex);			
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
    }

	/**
	 * 活动实例
	 * 
	 * @param actInstId
	 * @return
	 * @throws WfException
	 */
	public ActivityInstInfo getActInstMetaById(String actInstId) throws WfException
	{

		ActivityStorer storer = this.getStoreManager().getActivityStorer();
		try
		{
			return storer.getInstance(actInstId);
		}
		catch (SQLException ex)
		{
			throw new WfException("SQLException", ex);
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}

	}
 
	/**
	 * 流程实例
	 * 
	 * @param procInstId
	 * @return
	 * @throws WfException
	 */
	public ActivityInstInfo[] getActInstMetaArrayByProcInstId(String procInstId)
			throws WfException
	{

		ActivityStorer storer = this.getStoreManager().getActivityStorer();
		try
		{
			return storer.getInstanceListByProcInstId(procInstId, true);
		}
		catch (SQLException ex)
		{
			throw new WfException("SQLException", ex);
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
	}

	/**
	 * 根据活动定义id和流程实例id获取活动实例
	 * 
	 * @param actDefID
	 * @param procInstID
	 * @param queryHistory
	 * @return
	 * @throws WfException
	 */
	public ActivityInstInfo[] getActInstMetaByDefId(String actDefID, String procInstID, boolean queryHistory) throws WfException
	{

		ActivityStorer storer = this.getStoreManager().getActivityStorer();
		try
		{
			return storer.getInstance(actDefID,procInstID,queryHistory);
		}
		catch (SQLException ex)
		{
			throw new WfException("SQLException", ex);
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
	}
	
	/**
     * get ProcessInstMeta by state
     * 
     * @param maxReturn
     * @param state
     * @return ProcessInstInfo[]
     * @throws WfException 
     */
    public ProcessInstInfo[] getAllProcessInstances(int maxReturn, String state)
            throws WfException
    {
        ProcessStorer storer = this.getStoreManager().getProcessStorer();
        try
        {
            return storer.getAllProcessInstances(maxReturn, state);
        }
        catch (SQLException ex)
        {
            throw new WfException("SQLException", ex);
        }
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
    }
    
    

    /**
	 * getProcessInstancesByProcDefId 根据流程定义id获取流程实例的元数据
	 * @param procDefId 流程定义id
	 * @return ProcessInstInfo[] 流程实例元数据
	 * @throws WfException
	 */
	public ProcessInstInfo[] getProcessInstancesByProcDefId(String procDefId)
			throws WfException
	{
		ProcessStorer storer = this.getStoreManager().getProcessStorer();
		try
		{
			return storer.getProcessInstancesByProcDefId(procDefId);
		}
		catch (SQLException ex)
		{
			throw new WfException("SQLException", ex);
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
	}

	/**
	 * 根据流程实例id，获取父流程实例id
	 * @param instId
	 * @return
	 * @throws WfException
	 */
	private String getParentInstId(String instId) throws WfException
	{
		// Returns the parent instance id, or null when there is no row or the column is null;
		// errors while closing resources are ignored.
		String parentInstSQL = "SELECT FPARENTPROCINSTID from T_WFR_PROCINST where fprocinstid = ? ";

		Connection cn = null;
		PreparedStatement smt = null;
		ResultSet rs = null;

		try
		{
			cn = WfDbUtil.getConnection(this.context());

			smt = cn.prepareStatement(parentInstSQL);
			smt.setString(1, instId);

			rs = smt.executeQuery();
			if (rs != null)
			{
				if (rs.next())
				{
					return rs.getString("FPARENTPROCINSTID");
				}

			}
		}
		catch (SQLException e)
		{
			throw new WfException(e);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (smt != null)
				{
					smt.close();
				}
				if (cn != null)
				{
					cn.close();
				}
			}
			catch (SQLException e)
			{
				// 忽略关闭时的异常
			}

		}

		return null;
	}
    

	/**
	 * 根据流程实例id获取业务对象id
	 * 
	 * @param instId
	 * @return
	 * @throws WfException
	 */
	public String getBizObjIdByProcessInstanceId(String instId) throws WfException
	{	
		//注意:应同时考虑父流程业务对象的情况，业务对象在ParentProInstId中所代表的流程实例的层次不一定只有一层
		String bizObjId = innerGetBizObjIdByProcessInstanceId(instId);
		
        // Walks up the parent chain at most 10 levels when the instance has no business object of
        // its own. For example, child → P1 (none) → P2 (has one) returns P2's id. When the chain
        // ends first, the last lookup's result, usually an empty string, is returned.
        if(bizObjId != null && bizObjId.length()>0){
        	return bizObjId;
        }else{
        	String parentInstId = getParentInstId(instId);
        	int n = 0;
        	
        	while((!StringUtils.isEmpty(parentInstId)) && (n<10) ){
        		bizObjId = innerGetBizObjIdByProcessInstanceId(parentInstId);
        		if(!StringUtils.isEmpty(bizObjId)){
        			return bizObjId;
        		}
        		 
        		parentInstId = getParentInstId(parentInstId);       		
        		n++;
        	}
        	
        	return bizObjId;
        }		
	}
	
	/**
	 * 从单据中取出业务对象，排除辅助资料树等BO类型
	 * @param instId
	 * @return
	 * @throws WfException
	 */
	private String innerGetBizObjIdByProcessInstanceId(String instId) throws WfException
	{	
        // Tries ProcInstBizObj, then assign, assigndetail and assignhst, then the reference tables
        // with ftype=1 (current, then history), moving on only while no id has been found. Ids
        // whose BOS type string equals either of the two listed constants are skipped. The first
        // collected id is returned, or "" when there is none, and any failure is rethrown carrying
        // only the exception's text.
        String bizObjId = "";
        ArrayList list = new ArrayList();

        if (StringUtils.isEmpty(instId)) {
            throw new WfException(
                    "getBizObjIdByProcessInstanceId args instId can't be null");
        }
        try {
            java.sql.Connection cn = WfDbUtil.getConnection(this.context());

            Object[] values = {instId};

            ResultSet rs = null;
            try {
                String sql = "select fbizObjId from T_WFR_ProcInstBizObj where fprocinstid= ? ";

				IRowSet set = DbUtil.executeQuery(context(), sql, values);
                while (set.next()) {
					if (!StringUtils.isEmpty(set.getString(1))) {
						BOSUuid id = BOSUuid.read(set.getString(1));
						BOSObjectType type = id.getType();
						if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
							if (!"C7CEA331".equals(type.toString())){
                    	list.add(set.getString(1));
                    }
                }
					}
				}
                if (list.size() == 0) {
					sql = "select distinct fbizobjid from t_wfr_assign where fprocInstId= ? ";

					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
                    while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
							if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
                                list.add(set1.getString(1));
                            }
                        }
                    }
                }
				}
                if (list.size() == 0) {
					sql = "select distinct fbizobjid from t_wfr_assigndetail where fprocInstId= ? ";

					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
                    while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
							if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
                                list.add(set1.getString(1));
                            }
                        }
                    }
                }
				}
                if (list.size() == 0) {
					sql = "select distinct fbizobjid from t_wfr_assignhst where fprocInstId= ? ";

					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
                    while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
							if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
                                list.add(set1.getString(1));
                            }
                        }
                    }
                }
				}
                if (list.size() == 0) {
					sql = "select distinct frefid from T_WFR_ProcInstRef where fprocInstId= ? and ftype=1";
					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
                    while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
							if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
									list.add(set1.getString(1));
								}
							}
						}
					}
				}
				if (list.size() == 0) {
					sql = "select distinct frefid from T_WFR_ProcInstRefHst where fprocInstId= ? and ftype=1";
					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
					while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
                            if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
                                list.add(set1.getString(1));
                            }
                        }
                    }
                }
                }
            }
            finally {
                cn.close();
            }

            for (int i = 0; i < list.size(); i++) {
                bizObjId = (String) list.get(i);
                break;
            }
        }
        catch (Exception e) {
            throw new WfException(
                    "getBizObjIdByProcessInstanceId  Exception : " + e);
        }
        return bizObjId;

	}

	/**
	 * getProcessOwnersByProcessName 根据流程名获取管理员信息
	 * @param processName
	 * @return ArrayList
	 * @throws WfException
	 */
	public ArrayList getProcessOwnersByProcessName(String processName)
	throws WfException
    {
        // Lists the user ids recorded in the designer-permission table for exactly this process
        // file name.
        ArrayList list = new ArrayList();

        if (StringUtils.isEmpty(processName)) {
            throw new WfException(
                    "getProcessOwnersByProcessName args processName can't be null");
        }
        try {
            java.sql.Connection cn = WfDbUtil.getConnection(this.context());
            try {
                String sql = "select FUserId from T_WFD_WfDesignerPermission where FProcessFileName= ? ";
                Object[] values = {processName};
                IRowSet set = DbUtil.executeQuery(this.context(), sql, values);
                while (set.next()) {
                    list.add(set.getString(1));
                }
            }
            finally {
                cn.close();
            }
        }
        catch (Exception e) {
            throw new WfException(
                    "getProcessOwnersByProcessName  Exception : " + e);

        }
        return list;
    }
	
	/**
	 * getOpenedActivityByProcInstId 根据流程实例id获得状态为已启动的活动实例id
	 * @param procInstId
	 * @return ArrayList
	 * @throws WfException
	 */
	public ArrayList getOpenedActivityByProcInstId(String  procInstId)
		throws WfException
    {
        // Collects open activity instance ids from the live table and then the history table, in
        // that order; the statement variable is reassigned, so the finally block closes the second
        // statement.
        ArrayList list = new ArrayList();

        if (StringUtils.isEmpty(procInstId)) {
            throw new WfException(
                    "getOpenedActivityByProcInstId args procInstId can't be null");
        }
        try {
            java.sql.Connection cn = WfDbUtil.getConnection(this.context());
            try {
                String sql = "select factinstid from T_WFR_ActInst where fstate like 'open%' and FProcinstId= ? ";
                PreparedStatement smt = cn.prepareStatement(sql);
                try{
                	smt.setString(1,procInstId);

                	ResultSet rs = smt.executeQuery();
                	while (rs.next()) {
                		list.add(rs.getString(1));
                	}
                	
                	smt.close();
                	
                	sql = "select factinstid from T_WFR_ActInstHst where fstate like 'open%' and FProcinstId= ? ";
                	
                	smt = cn.prepareStatement(sql);
                	
                	smt.setString(1,procInstId);

                	rs = smt.executeQuery();
                	while (rs.next()) {
                		list.add(rs.getString(1));
                	}
                	
                }finally{
                	smt.close();
                }
            }
            finally {
                cn.close();
            }
        }
        catch (Exception e) {
            throw new WfException(
                    "getOpenedActivityByProcInstId  Exception : " + e);

        }
        return list;
    }
	
	/**
	 * deleteProcessOwnersByUserId 根据流程名，登录用户的 信息，更新流程设计权限表
	 * @param processName
	 * @param ownerIds
	 * @throws WfException
	 */
	public void deleteProcessOwnersByUserId(String processName, ArrayList ownerIds)
	throws WfException
    {
		// The name must contain at least two dots, and the split runs outside the try, so a
		// malformed name throws a raw exception. For "pkg.sub.Name.ext", temp is "pkg.sub.Name",
		// the package is "pkg.sub" and the file is "Name.kdwf".
		if (ownerIds == null) {
			throw new WfException(
					"deleteProcessOwnersByUserId args ownerIds can't be null");
		}
			String userID = "";// 权限人员id
			String sql = "";
			
			String temp = processName.substring(0, processName.lastIndexOf("."));
			String processPackage = temp.substring(0, temp.lastIndexOf("."));
	        String processFileName = temp.substring(temp.lastIndexOf(".")+1)+".kdwf";
			
	        String fuserId = "";
	        int flockState = 1;
	        
			String sql2 = "select FLockStatus,FUserId from t_wfd_processdef where FPackageName='"+escapeSqlLiteral(processPackage)+"' and FFileName='"+escapeSqlLiteral(processFileName)+"' and fprocdeftype<>'BACKGROUNDJOB'";
	        String sql3 = "update t_wfd_processdef set fLockStatus=1 where FPackageName='"+escapeSqlLiteral(processPackage)+"' and FFileName='"+escapeSqlLiteral(processFileName)+"' and fprocdeftype<>'BACKGROUNDJOB'";

			// Each owner id is quoted and comma-joined: ["u1","u2"] gives "'u1','u2'", and all
			// other users' permissions for the process are deleted. An empty list deletes every
			// permission for the process.
			if (ownerIds.size() > 0) {
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < ownerIds.size(); i++) {
				buff.append("'" + escapeSqlLiteral((String) ownerIds.get(i)) + "',");
			}
			userID = buff.toString();
			userID = userID.substring(0, userID.length() - 1);
				sql = "delete from T_WFD_WfDesignerPermission where FUserId not in("
						+ userID + ") and FProcessFileName='"+escapeSqlLiteral(processName)+"'";
			} else {
				sql = "delete from T_WFD_WfDesignerPermission where FProcessFileName='"+escapeSqlLiteral(processName)+"'";
			}
			try {
				java.sql.Connection cn = WfDbUtil.getConnection(this.context());
				try {
					java.sql.Statement smt = cn.createStatement();
					try {
						//查询流程的锁定状态和锁定人
						ResultSet rs1 = executeQuery(sql2, smt);
						
						while(rs1.next()){
			            	// flockState starts at 1 and takes the last row read, so a missing
			            	// definition never triggers the unlock below. A lock held by a user
			            	// outside ownerIds is released by setting the status to 1.
			            	flockState = rs1.getInt(1);
			            	fuserId = rs1.getString(2);
			            }
			            
			            if(flockState == 0){//流程为锁定状态
			            	if(!ownerIds.contains(fuserId)){//原来锁定流程的用户不在所指定的管理员中，则进行解锁
			            		executeUpdate(sql3, smt);
			            	}
			            }
						
						 //更新权限表
						 executeSql(sql, smt);
					}
					finally {
						smt.close();
					}
				}
				finally {
					cn.close();
				}
			}
			catch (Exception e) {
				throw new WfException(
						"deleteProcessOwnersByUserId  Exception : " + e);
			}
		
    }

	private boolean executeSql(String sql, Statement smt) throws SQLException {
		return smt.execute(sql);
	}

	private static int executeUpdate(String sql, Statement smt) throws SQLException {
		return smt.executeUpdate(sql);
	}

	private ResultSet executeQuery(String sql, Statement smt) throws SQLException {
		return smt.executeQuery(sql);
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSqlLiteral(Object value) {
		// Converts with String.valueOf and doubles every single quote: "O'Neil" becomes "O''Neil",
		// and a null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}
    
	/**
	 * getProcessNamesByUserNumber 根据用户编码获取他具有管理权限的流程名
	 * @param userNumber
	 * @return ArrayList
	 * @throws WfException
	 */
	public ArrayList getProcessNamesByUserNumber(String userNumber) throws WfException {
	    ArrayList list = new ArrayList();
	    
	    //判断参数合法性不能为空
	    if (StringUtils.isEmpty(userNumber)) {
            throw new WfException("getProcessNamesByUserNumber args userNumber can't be null");
	    }
	    
	    //从数据库中取数据,对于权限管理分为人员为管理员和不是管理员两种情况进行取数据
	    try {
		   java.sql.Connection cn = WfDbUtil.getConnection(this.context());//获取连接
		   try {
		       Statement smt = cn.createStatement(); //获取Statement
		       try {
		       	  String sql = "";
		       	  ResultSet rs;
		          //当登录人员是管理员的情况,将所有流程取出来
		          if(userNumber.equals("administrator")){
					 // Only the exact, case-sensitive number "administrator" gets every definition
					 // as "package.file"; other users get their permitted files plus the
					 // definitions they authored, with no duplicates removed.
					 rs = smt.executeQuery("select FPACKAGENAME,FFILENAME  from t_wfd_processdef ");
					 while(rs.next()){
						 list.add(rs.getString(1) + "." + rs.getString(2));
					 }
		       	   return list;
		       	  }else {//不是管理员的情况,取出的是可以管理的流程
		       		//根据用户的编码从权限表中取处出已经管理的流程
		       		sql = "select FProcessFileName from T_WFD_WfDesignerPermission where FUserNumber='"+escapeSqlLiteral(userNumber)+"'";
		       		  
				   
					 rs = executeQuery(sql, smt);
					while (rs.next()) {
						list.add(rs.getString(1));
					}
		       		  
					sql = "select FPACKAGENAME,FFILENAME  from t_wfd_processdef where fauthorid='"+escapeSqlLiteral(userNumber)+"'";
					 rs = executeQuery(sql, smt);
					while (rs.next()) {
						list.add(rs.getString(1) + "." + rs.getString(2));
					}
		       	  }
		       	  
		       }
		       finally {
		         smt.close();
		       }
		   }
		   finally {
		     cn.close();
		   }
		 }
		 catch (Exception e) {
		   throw new WfException("getProcessNamesByUserNumber  Exception : " +
		        e);
		 }
		 return list;
    }
	
	/**
	 * processEmpowerment 管理员对单个或多个流程赋予多个或单个人员
	 * @param processes
	 * @param owners
	 * @throws WfException
	 */
	public void processEmpowerment(ArrayList processes, ArrayList owners)throws WfException
    {
        // For each owner and process pair, inserts a permission row only if none exists yet for
        // that file and user. The insert supplies values in the table's column order with 0 as the
        // last column. Any failure stops the loop and is rethrown with only the exception's text.
        if(processes == null || owners == null){
        	throw new WfException("processEmpowerment args processes or owners can't be null");
        }
        
        String sql = null;
        String process = null;
        String userID = null;
        String userNumber = null;
        
        //更新流程设计权限表
        try {
            java.sql.Connection cn = WfDbUtil.getConnection(this.context());//获取连接
            try {
                Statement smt = cn.createStatement();//创建Statement对象
                try{
                	//进行循环插入权限
                    for(int i=0;i<owners.size();i++){
                    	userID = ((PersonAllInfo)owners.get(i)).getPerson().getUserId();
                    	userNumber = ((PersonAllInfo)owners.get(i)).getUserId();
                        for (int j=0;j<processes.size();j++ ){
                            process = (String)processes.get(j);
	                            
                            //判断权限表中关于当前用户是否有可用权限
                            sql = "select * from T_WFD_WfDesignerPermission where FProcessFileName='"+escapeSqlLiteral(process)+"' and FUserId='"+escapeSqlLiteral(userID)+"'";
                            
                            ResultSet rs = executeQuery(sql, smt);
                            
                            if(rs.next()){//该用户有可用权限
                                //什么都不做
                            }else{//该用户无可用权限插入该用户具有管理权限
                                sql = "insert into T_WFD_WfDesignerPermission values('"+escapeSqlLiteral(process)+"','"+escapeSqlLiteral(userID)+"','"+escapeSqlLiteral(userNumber)+"',0)";
                                executeUpdate(sql, smt);
                            }
	                    }
                    
                }
                
            }
            finally {
                smt.close();
            }
            }
            finally {
                cn.close();
            }
        }
        catch (Exception e) {
            throw new WfException("processEmpowerment  Exception : " + e);
        }
    }

    public String getUserNumberByUserId(String id) throws WfException
    {
        // Returns the number from the last matching user row, or null when the id matches none.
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

    public ProcessInstInfo[] getAllProcessInstancesByBizobjId(String bizObjID)
            throws WfException {
        // Finds instance ids through current references, then history references, then assignments
        // naming the object, each used only when the earlier sources found nothing. Returns null,
        // not an empty array, when no instance is found.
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
                AssignCollection assignCollection = getStoreManager().getWorkItemStorer().getAllAssignInfoCollection(
                        new StringBuilder("WHERE bizObjID ='").append(bizObjID.replace("'", "''")).append("' ").toString());
                if ((assignCollection != null) && (assignCollection.size() > 0)) {
                    Iterator iterator = assignCollection.iterator();
                    while (iterator.hasNext()) {
                        AssignInfo info = (AssignInfo) iterator.next();
                        if (!procinstIds.contains(info.getProcInstID().toString()))
                            procinstIds.add(info.getProcInstID().toString());
                    }
                }
            }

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
        // Aborts every instance holding the object, in storer order; an abort failure stops the
        // loop and leaves later instances untouched.
        ProcessInstInfo[] procInstInfoArray = getProcessInstanceByHoldedObjectId(bizObjId);
        for (int i = 0; i < procInstInfoArray.length; i++) {
            WfProcess procInst = getProcessInst(procInstInfoArray[i].getProcInstId());
            procInst.abort(new StringBuilder("exec method 'abortProcessByHoldedObjectId', bizObjId '").append(bizObjId).append("'").toString());
        }
    }

    public ActivityInstInfo[] getActInstMetaArrayByProcInstIdAndActInstState(
            String procInstId, String actInstState) throws WfException {
        // Filters by state prefix: "open" keeps states such as "open.running" and drops those
        // starting with "closed".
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
        // Instance objects come from the cache manager, so repeated lookups may share one object.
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
    
    
    public Map<String,List<String>> getCurrentAssignIds(Context ctx, String userId, String[] billIdArr, 
			String bizPackage, String bizFuncion, String bizOperation) throws Exception{
    	WorkItemStorer storer = getStoreManager().getWorkItemStorer();
        try
        {
            // Any failure is rewrapped in a plain Exception with the message "Exception".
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
        // Unlike the other lookups, storage errors are logged and null is returned instead of
        // throwing.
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
        return storeManager;
    }

    public WfMessageManager getMessageManager()
    {
        return wfMessageManager;
    }

    public WfMessageSender getMessageSender()
    {
        return wfMessageSender;
    }

    public static synchronized void startAll() throws WfException {
        // Starts every registered engine under the class lock and map lock; engines already
        // running only log that fact.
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
        // A running engine only logs and returns. Otherwise the logger is started, the cleaner is
        // queued on master, group or stand-alone nodes, and only then is the state set to RUNNING,
        // so a failure earlier leaves the engine stopped.
        if( state == RUNNING ){
            try {
                wfLogger.addWfEngineLog(LogTypeEnum.INFO, WfEngineEventEnum.START, "", new StringBuilder("The engine [").append(wfEngineKey).append("] is running!").toString());
            } catch (Throwable t) {
                logger.warn("wflog error.", t);
            }
            return;
        }
        wfLogger.start();

        WorkflowClusterConfig config = WorkflowClusterConfig.getInstance();
        if((config.isMasterSlaveType() && config.isMaster()) ||
                config.isGroupType() ||config.isStandAloneType()){
            initCleaner();	//启动流程实例相关聚簇清理
        }

        state = RUNNING;
        if(logger.isDebugEnabled())
            logger.debug(new StringBuilder("WfEngine Started : ").append(System.currentTimeMillis() - startTime).toString());
        buddy.operationPerformed("start");

        try {
            wfLogger.addWfEngineLog(LogTypeEnum.INFO, WfEngineEventEnum.START, "", "");
        } catch (Throwable t) {
            logger.error("wflog error.", t);
        }
    }
    public int getWorkerThreadCount(){
    	// Always -1.
    	return -1;
    }

    public static synchronized void stopAll() throws WfException {
        // Stops every registered engine under the map lock; null entries are skipped.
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
        if( state != RUNNING )
            return;
        // The timeliness provider is shut down only on master, group or stand-alone nodes, and its
        // failure is only logged. Run marks and cache are then cleared and the logger stopped
        // before the state becomes NOT_RUNNING.
        try {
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

        wfLogger.stop();
        state = NOT_RUNNING;

        logEngineStopEvent();

        buddy.operationPerformed("stop");
   }

    private void logEngineStopEvent() {
        try {
            // The FATAL entry includes the current call stack, so the log shows which caller
            // stopped the engine.
            String stack = StringUtils.stackToString(new Exception());
            wfLogger.addWfEngineLog(LogTypeEnum.FATAL, WfEngineEventEnum.STOP, new StringBuilder("The engine(").append(wfEngineKey).append(") has stopped!").toString(), new StringBuilder(
                    "The engine(").append(wfEngineKey).append(") has stopped! ").append(stack).toString());
        } catch (Throwable t) {
            logger.warn("wflog error.", t);
        }
    }

    public synchronized void destroy() throws WfException
    {
        // After stopping and releasing the cache and logger, the engine is removed from the map,
        // so the next getEngine for this key builds a new one.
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
        // A stopped engine is simply started; for a running one, stop clears cache and run marks
        // before start runs.
        stop();
        start();
        buddy.operationPerformed("restart");
    }

    public static synchronized void restartAll() throws WfException {
        // Stops then starts each engine in turn; a failure in one stops the loop.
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

        // Each policy receives the event in list order; an exception thrown by one policy stops
        // delivery to those after it.
        if( logger.isDebugEnabled() )
            logger.debug(new StringBuilder("engine handle event ").append(event.getEventType()).toString());

        for(int i = 0; i < eventPolicies.size(); i++){
            WfEventPolicy eventPolicy = (WfEventPolicy)eventPolicies.get(i);
            eventPolicy.onEvent(event);
        }
    }

    public void sendEvent(WfEvent event) throws WfException
    {
        // Events are refused unless the engine is running.
        if( state == NOT_RUNNING){
            throw new WfException("Engine Not Runinng!");
        }

        wfMessageSender.sendEvent(event);
    }

    public void addEventPolicy(WfEventPolicy eventpolicy) {
        // The first policy registered with a given id wins; later ones with the same id are
        // dropped without notice.
        synchronized (eventPolicies) {
            boolean isNewId = true;

            for (int i = 0; i < eventPolicies.size(); i++) {
                WfEventPolicy ep = (WfEventPolicy) eventPolicies.get(i);

                if (eventpolicy.getId().equals(ep.getId())) {
                    isNewId = false;

                    break;
                }
            }

            if (isNewId) {
                eventPolicies.add(eventpolicy);
            }
        }
    }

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
        // A null business object id returns null immediately.
        if (businessObjId == null)
            return null;

        LowTimer lowTimer = new LowTimer();

        // 增加缓存机制
        BufferedAssignmentChecker checker = new BufferedAssignmentChecker(
                this.context);
        // A cache hit decides the result: the cached assignment is returned if it still exists in
        // storage, and null otherwise, without falling back to the database query.
        WfAssignment assignmentInCache = checker.checkAssignmentInCache(
                businessObjId, userId, packageName, functionName, operation);

        if (assignmentInCache != null) {
            if (getStoreManager().getWorkItemStorer().exist(
                    assignmentInCache.getId())) {

                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder(
                            "checkAssignmentInfo: found in cache. cost:")
                            .append(lowTimer.msValue()).toString());
                }
                return assignmentInCache.getMeta();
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

        // Only the first active work item is returned; an empty result gives null.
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
        // A cached assignment is returned only when it is ACCEPTED or ASSIGNED and still stored;
        // otherwise null is returned without querying the database.
        if (businessObjId == null)
            return null;

        // 增加缓存机制 
        BufferedAssignmentChecker checker = new BufferedAssignmentChecker(
                this.context);
        WfAssignment assignmentInCache = checker.checkAssignmentInCache(businessObjId, userId);

        if (assignmentInCache != null) {
            if ((WfAssignmentState.ACCEPTED.equals(assignmentInCache.getMeta()
                    .getState()) || WfAssignmentState.ASSIGNED
                    .equals(assignmentInCache.getMeta().getState()))
                    && getStoreManager().getWorkItemStorer().exist(assignmentInCache.getId())) {
                return assignmentInCache.getMeta();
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
        // Loads only the "procInstID" field of the user's active items, and returns null rather
        // than an empty array when there are none.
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
        // A null id returns null; otherwise all fields are loaded.
        if (businessObjId == null)
            return null;

        return checkAssignmentInfos(businessObjId, userId, null);
    }

    public AssignmentInfo[] checkAssignmentInfos(String businessObjId,
            String userId, String[] selector) throws WfException {
        // A null id returns null, while no match gives whatever array the storer returns, possibly
        // empty.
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
        // Null or empty input, or a missing user id, gives an empty array. Entries with a null
        // assignment are skipped, and each other entry gets its own boMap keyed by the object's PK
        // with its loaded value. Results follow the map's iteration order, and a failure stops the
        // loop.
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

            if (assignment != null) {
                Map boMap = new HashMap();
                boMap.put(FunctionHelper.createPKbyBoId(boId),
                        FunctionHelper.createObjectValueByBoId(boId, context()));
                results.add(executeAssignment(boMap, assignment));
            }
        }

        return results.size() > 0 ? listToArray(results)
                : new SubmitAssignResult[0];
    }

    private SubmitAssignResult[] listToArray(List list) {
        // Copies the list element by element into a typed array of the same length.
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
        // Each id in the comma-separated business-object list becomes a PK mapped to its loaded
        // value, so "A,B" produces two entries.
        Map boMap = new HashMap();
        AssignmentInfo assignmentInfo = null;
        try {
            assignmentInfo = getStoreManager()
                    .getWorkItemStorer().getWorkItem(assignmentID);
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

        // The caller recorded in the INFO log is taken from the engine's shared context, not from
        // the assignment.
        if (!wfLogger.checkLogLevel(LogTypeEnum.INFO)) {
            String procInstId = assignmentInfo.getProcInstId();
            Context ctx = context();
            String userId = ctx.getCaller().toString();
            String userNumber = WfLogUtils.getNumber(ctx, userId);
            try {
                StringBuffer buffer = new StringBuffer();
                buffer.append(new StringBuilder("UserId=\"").append(userId).append("\"").toString());
                buffer.append(new StringBuilder(";UserNumber=\"").append(userNumber).append("\"").toString());
                wfLogger.addWfProcessInstLog(LogTypeEnum.INFO,
                        ProcessInstEventEnum.VIRTUALSUBMIT, procInstId,
                        buffer.toString());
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

        // A null userId throws IllegalArgumentException past the catch below, which handles only
        // WfException. Every WfException, including an unknown user, turns into a failed
        // SubmitAssignResult instead of propagating.
        SubmitAssignResult rtnVal = null;

        try {
            if (logger.isDebugEnabled())
                logger.debug(new StringBuilder("begine server submitAssignment:").
                        append(System.currentTimeMillis()).toString());
            long startTime = System.currentTimeMillis();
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

            if (person == null)
                throw new WfException("invalid userId");

            // 取得AssignmentInfo
            if (assignmentInfo == null) {
                // Without an explicit assignment, non-empty keys are joined with commas in
                // iteration order, e.g. keys "A" and "B" give "A,B", and used as the
                // business-object id for the lookup.
                time = System.currentTimeMillis();
                String bizObjId = null;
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
                // With no definition supplied, zero matches or more than one both return a failed
                // result that carries the candidates, leaving the choice to the caller; exactly
                // one match proceeds to start.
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
                    return new SubmitAssignResult(false, null);
                }
                String eventId = BOSUuid.create("WFBIZEVT").toString();
                // 启动流程
                createProcInst(eventId, userId, bizProcInfoArray[0]
                        .getProcDefId(), bizProcInfoArray[0]
                        .getProcStartActDefId(), boMap, null, null);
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
        // The bill id maps to itself in boMap, no event id is given, and the extend properties are
        // an empty map.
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
        // Looks only at direct successors of the start activity, in transition order, and returns
        // the first manual one or null.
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
        // Creates the instance for the user's Person, sets its control unit from the business
        // object, starts and commits the first activity, processes the topic, clears the temporary
        // relation for the first key, and records a submit option.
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
                IObjectValue boValue = null;
                
                // The loop keeps overwriting boValue, so the control unit comes from the last
                // business object in value-iteration order; any failure here is printed and
                // ignored, and the instance continues without it.
                for(Object value:boMap.values()){
                    String billId = value.toString();
                    boValue = getBizObject(billId);
                }
                
                ProcInstInfo procInstInfo = (ProcInstInfo) procInst.getProcessMeta().getMeta();
                procInstInfo.setControlUnitID(((CtrlUnitInfo)boValue.get("cu")).getId());
                SnapshotRecorder recorder = SnapshotRecorder.create();
                
                recorder.snapshoot(procInstInfo);
                recorder.recordSnapshots();
            }catch(Exception e){
                e.printStackTrace();
            }
            
            procInst.innerStartAndCommitFirstActivity(eventId, firstActDefId,
                    boMap, userId, context(), person, parameters,
                    extendProperties);

            procMgr.processProcessTopic(procInst);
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

    private void saveOption(Context ctx, WfProcess procInst, String userId) {
        try {
            // Records a submit opinion for the new instance, bound to its first business object id
            // and to the user as person and creator. Every failure is swallowed, so a missing user
            // or object never blocks creation.
            IOption wfOption = OptionFactory.getLocalInstance(ctx);
            IUser user = UserFactory.getLocalInstance(ctx);
            OptionInfo opinfo = new OptionInfo();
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
            UserInfo creator = user.getUserInfo(new ObjectUuidPK(BOSUuid
                    .read(userId)));
            opinfo.setCreator(creator);
            opinfo.setCreateTime(new Timestamp(System
                    .currentTimeMillis()));
            wfOption.addnew(opinfo);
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
        // Uses the first key of boMap; an empty map throws NoSuchElementException.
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
        return storeManager.getProcessStorer().getProcInstBizObjInfoByBoId(boId);
    }

	/**
	 * 执行工作项。
	 */
	public SubmitAssignResult executeAssignment(Map boMap,
			AssignmentInfo assignmentInfo) throws WfException {
		// When WfAssignExecutor accepts the work into its queue, success is returned at once
		// without waiting for execution; otherwise the assignment runs inline. A WfException
		// raises OnAssignmentFailed before being rethrown.
		try {
			if (!WfAssignExecutor.enqueue(context(), boMap, assignmentInfo)) {
				this.innerExecuteAssignment(boMap, assignmentInfo);
			}
			return new SubmitAssignResult(true, null);
		} catch (WfException e) {
			WfAssignment assignment = getAssignment(assignmentInfo
					.getAssignmentId());
			eventService().raiseAssignmentEvent(
					AssignmentEvent.OnAssignmentFailed, assignment, null);
			throw e;
		}
	}

	/**
	 * Resolves the live assignment and runs the private overload; the result is discarded.
	 */
	public void innerExecuteAssignment(Map boMap,
			AssignmentInfo assignmentInfo) throws WfException {
		executeAssignment(boMap, getAssignment(assignmentInfo
				.getAssignmentId()));

	}

	private SubmitAssignResult executeAssignment(Map boMap,
			WfAssignment assignment) throws WfException {

		// Output parameters and relevant-object outputs are written into the process context
		// before assignment.complete(), so whatever completion triggers sees the new values.
		// Process variables from getValueToOutput are set afterwards, and their errors are only
		// logged.
		WfRuntimeStat.incAssignCount();

		if (ProfileConfig.getInstance().logWfEngine) {
			ThreadProfileContext.getInstance().enter(this.getClass().getName(),
					"executeAssignment", null);
		}
		try {
			long time = System.currentTimeMillis();
			AssignmentInfo assignmentInfo = assignment.getMeta();

			// 计算分配输出
			this.calcAssignOutput(boMap, assignment);

			calcRelevantObjectOutput(assignment);

			if (logger.isDebugEnabled()) {
				logger
						.debug("WfEngine.executeAssignment calcAssignOutput assignment cost : "
								+ (time = System.currentTimeMillis() - time)
								+ "ms");
				time = System.currentTimeMillis();
			}

			WfAssignmentState.ASSIGNED.equals(assignmentInfo.getState());

			if (logger.isDebugEnabled()) {
				logger
						.debug("WfEngine.executeAssignment accept assignment cost : "
								+ (time = System.currentTimeMillis() - time)
								+ "ms");
				time = System.currentTimeMillis();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("WfEngine.holdBizObj cost : "
						+ (System.currentTimeMillis() - time) + "ms");
			}

			// 完成工作项

			assignment.complete();
			ProcessDef procDef = this.getProcessDef(assignmentInfo
					.getProcDefHashValue());
			ActivityDef actDef = procDef.getActivityDef(assignmentInfo
					.getActDefId());

			// 设置流程变量，出错只记录警告
			try {
				getValueToOutput(actDef, assignmentInfo);
			} catch (Throwable e) {
				logger.warn("error when set process variable", e);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("comlete assignment cost : "
						+ (System.currentTimeMillis() - time) + "ms");
				time = System.currentTimeMillis();
			}

			return new SubmitAssignResult(true, null);

		} finally {

			if (ProfileConfig.getInstance().logWfEngine) {
				ThreadProfileContext.getInstance().exit();
			}
		}
	}

	/*
	 * 计算分配输出数据
	 * 
	 * @param boMap 业务对象ID集合
	 * 
	 * @param assignment 工作项
	 */
	private void calcAssignOutput(Map boMap, WfAssignment assignment)
			throws WfException {
		// Records the assignment id, updates bill-change markers, persists the process context,
		// then evaluates the activity's OUT and INOUT business parameters into data fields. A
		// non-manual activity throws WfException after the context has been stored.
		long time = System.currentTimeMillis();
		AssignmentInfo assignmentInfo = assignment.getMeta();

		WfProcess proc = this.getProcessInst(assignmentInfo.getProcInstId());
		ProcessContext proCtx = proc.getProcessContext();
		proCtx.putDataFieldValue(LAST_PROCESSED_ASSIGN, assignmentInfo
				.getAssignmentId());
		ExtendedAttributeDef ead = assignment
				.getActivity().getProcess().getDefinition()
				.getExtendedAttributes().get("autoMergeApprove");
		// Bill-change tracking runs only when the definition's "autoMergeApprove" attribute is
		// "true". Change is assumed unless one of the cases below clears it.
		if (ead != null && "true".equals(ead.getValue())) {

			ActivityDef actDef = assignment.getActivity().getDefinition();
			// For manual activities, the parameter IS_AUTOAPPROVEFORIMAGE set to true together
			// with a related function whose name contains either listed name counts as unchanged;
			// errors reading the parameter are ignored.
			boolean billIsChanged = true;
			try {
				String value = ParamManager.getParamValue(getContextInternal(),
						null, "IS_AUTOAPPROVEFORIMAGE");
				if ("true".equalsIgnoreCase(value)
						&& actDef instanceof ManpowerActivityDef) {
					ManpowerActivityDef manpowerActDef = (ManpowerActivityDef) actDef;
					if (manpowerActDef.getRelatedApplication() != null
							&& manpowerActDef.getRelatedApplication()
									.getFunction() != null) {
						String functionName = manpowerActDef
								.getRelatedApplication().getFunction().getName();
						if (functionName != null
								&& (functionName.contains("WsscCommonFunction") || functionName
										.contains("ImageSysBaseFunction"))) {
							// 单据未变化且配置参数为true时，单据为影像单据，单据不变化，更新流程上下文单据处理人和单据变化时间
							billIsChanged = false;
						}
					}
				}
			} catch (Exception e) {
				//不影响分配业务
			}
			if (actDef instanceof ManualDecisionActivityDef) {
				// 排除掉manualdecisionactiondef这种不能修改单据的情况
				billIsChanged = false;
			} else if (actDef instanceof ApproveActivityDef) {
				// For approval activities, a missing "customUIStatus" attribute, or a value that
				// is blank, "VIEW" or "FINDVIEW", counts as unchanged. Per-assignment flags
				// "$approveBillEdit<id>" = "false" or "$AutoApproveState<id>" = "true" also count
				// as unchanged.
				ead = actDef.getActivityHeader().getExtendedAttributes().get(
						"customUIStatus");
				// 如果活动定义中设置了活动不修改，则这个活动不计算单据修改人时间
				if (ead != null) {
					String v = ead.getValue();
					if (v == null) {
						v = "";
					} else {
						v = v.trim();
					}
					if (v.length() == 0 || "VIEW".equalsIgnoreCase(v)
							|| "FINDVIEW".equalsIgnoreCase(v)) {
						billIsChanged = false;
					}
				} else {
					billIsChanged = false;
				}

				// 审批时不允许编辑单据，单据不视为变化
				String approveBillEdit = (String) proCtx
				.getDataFieldValue("$approveBillEdit" + assignment.getId());
				if (!StringUtil.isEmpty(approveBillEdit)) {
					if (approveBillEdit.equalsIgnoreCase("false")) {
						billIsChanged = false;
					}
				}
				
				// 自动审批的工作项，单据不视为变化
				String isAutoApproveAssign = (String) proCtx
						.getDataFieldValue("$AutoApproveState"
								+ assignment.getId());
				if (!StringUtil.isEmpty(isAutoApproveAssign)) {
					if (isAutoApproveAssign.equalsIgnoreCase("true")) {
						billIsChanged = false;
					}
				}
			}

			// 单据有变化时更新上下文中的变量
			if (billIsChanged) {
				// A changed bill stamps the current time, this assignment's id and its user into
				// the three context fields.
				proCtx.putDataFieldValue("$billLastUpdatedTime",
						new Timestamp(System.currentTimeMillis()));
				proCtx.putDataFieldValue("$billLastUpdatedAssignId",
						assignmentInfo.getAssignmentId());
				proCtx.putDataFieldValue("$autoapprovepersonid",
						assignmentInfo.getUserId());
			}
		}

		// 退回单据跟自动审批一起处理单据变化时间。
		if (proCtx.getDataFieldValue("$isKickBack") != null
				&& "true".equalsIgnoreCase((String) proCtx
						.getDataFieldValue("$isKickBack"))) {
			// A kick-back flag is handled even without autoMergeApprove: it stamps the time,
			// clears the last assignment and consumes the flag.
			proCtx.putDataFieldValue("$billLastUpdatedTime", new Date());
			proCtx.putDataFieldValue("$billLastUpdatedAssignId", null);
			proCtx.putDataFieldValue("$isKickBack", null);
		}
		proCtx.storeToDb();

		ProcessDef procDef = this.getProcessDef(assignmentInfo
				.getProcDefHashValue());
		if (logger.isDebugEnabled()) {
			logger.debug("calcAssignOutput (1) getProcDef() cost:"
					+ (System.currentTimeMillis() - time));
			time = System.currentTimeMillis();
		}
		ActivityDef actDef = procDef.getActivityDef(assignmentInfo
				.getActDefId());
		if (!(actDef instanceof ManpowerActivityDef)) {
			throw new WfException("Fatal Error.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("calcAssignOutput (3) getAssib() cost:"
					+ (System.currentTimeMillis() - time));
			time = System.currentTimeMillis();
		}
		ManpowerActivityDef manpowerActDef = (ManpowerActivityDef) actDef;
		String applicationDefId = assignmentInfo.getApplicationDefId();
		ApplicationDef appDef = procDef.getApplicationDef(applicationDefId);
		Map paramDefMap = new HashMap();
		Map paramValueMap = new HashMap();
		FormalParameterCollection formalParms = appDef.getFormalParameters();
		ActualParameterCollection actualParamCol = manpowerActDef
				.getActualParameters(); // 实参集
		Map boIdOrgIdMap = new HashMap();
		boIdOrgIdMap.putAll(boMap);
		if (actualParamCol != null && actualParamCol.size() > 0) {
			boolean hasOutParam = false;
			FormalParameterDef bizObjParamDef = null;
			// Only OUT or INOUT parameters with a business-object type are evaluated; if several
			// are BIZOBJ, the last one is kept in bizObjParamDef.
			for (int i = 0; i < formalParms.size(); i++) {
				FormalParameterDef paramDef = formalParms.get(i);
				if ((paramDef.getMode().equals(FormalParameterMode.OUT))
						|| (paramDef.getMode().equals(FormalParameterMode.INOUT))) {
					if (paramDef.getBoId() != null
							&& (!paramDef.getBoId().equals(""))) {
						if (!paramDef.getDataType().equals(BasicType.BIZOBJ)) {// 非业务对象
							paramDefMap.put(paramDef.getID(), paramDef);
						} else {
							bizObjParamDef = paramDef;
							paramDefMap.put(paramDef.getID(), paramDef);
						}
					}
				}
			}
			if (paramDefMap != null && paramDefMap.size() > 0) {
				// A BizObjectNotFoundException is logged against the process instance and leaves
				// paramValueMap null; the BIZOBJ handling below still runs.
				try {
					paramValueMap = ScriptUtil.evalPropertyExpr(paramDefMap, boMap,
							context(), assignment.getActInst().container()
									.getProcessContext());
				} catch (BizObjectNotFoundException e) {
					WorkflowUtils.logProcessException(assignmentInfo
							.getProcInstId(), this, e,
							ProcessInstEventEnum.COMMON);
					paramValueMap = null;
				}
				if (paramValueMap != null && paramValueMap.size() > 0) {
					hasOutParam = true;
				} else {
					logger
							.warn("paramDefMap not null, but paramValueMap is null."
									+ "size:" + paramDefMap.size());
				}
			}

			if ((paramValueMap != null && paramValueMap.size() > 0)
					|| bizObjParamDef != null) {
				hasOutParam = true;
			}
			if (logger.isDebugEnabled()) {
				logger
						.debug("WfEngine.compute Out FormalParameter cost : "
								+ (System.currentTimeMillis() - time) + "ms");
				time = System.currentTimeMillis();
			}
			if (hasOutParam) {
				WfProcess procInst = this.getProcessInst(assignmentInfo
						.getProcInstId());
				WfActivity activity = assignment.getActInst();
				if (paramValueMap != null) {
					// Countersign activities decide through the vote rules in
					// processCountersignOutput; others write the values directly.
					if (activity.enableCountersign()) {
						processCountersignOutput(paramDefMap, paramValueMap,
								actualParamCol, assignment, boMap, boIdOrgIdMap);
					} else {
						processAssignmentOutput(paramDefMap, paramValueMap,
								actualParamCol, procInst, boMap, boIdOrgIdMap);
					}
				}

				if (bizObjParamDef != null) { // 在流程上下文中设置boId
					boolean traversed = false;
					Iterator iter = boMap.keySet().iterator();
					while (iter.hasNext()) {
						Object obj = iter.next();
						if (obj == null)
							continue;
						String bizId = obj.toString();
						String objectType = null;
						try {
							// Ids whose type cannot be parsed are ignored. The first key whose
							// type matches the parameter's boId is written, and the loop then
							// stops.
							objectType = BOSUuid.getBOSObjectType(bizId, true)
									.toString();
						} catch (Exception e) {
							// 无法解析类型的ID忽略
							objectType = null;
						}
						if (objectType != null) {
							if (objectType.equals(bizObjParamDef.getBoId())) {
								if (bizObjParamDef.getIndex() >= actualParamCol
										.size()) {
									logger
											.error("流程定义复制节点问题造成下标越界，运行期兼容该问题");
									continue;
								} else {
									ActualParameterDef actualParam = actualParamCol
											.get(bizObjParamDef.getIndex());
									// The data field is cleared and the id stored under "$" + name
									// + " .bizId$", space included: a field named "bill" gets
									// "$bill .bizId$". The name comes from the actual parameter
									// when it has an expression, otherwise from the formal
									// parameter.
									if (!StringUtils.isEmpty(actualParam
											.getExpr())) {// 实参配置了表达式
										String name = actualParam.getDataField()
												.getName();
										procInst.getProcessContext()
												.putDataFieldValue(name, null);
										procInst.getProcessContext()
												.putDataFieldValue(
														"$" + name + " .bizId$",
														bizId);
									} else {

										procInst.getProcessContext()
												.putDataFieldValue(
														bizObjParamDef.getName(),
														null);
										procInst.getProcessContext()
												.putDataFieldValue(
														"$"
																+ bizObjParamDef
																		.getName()
																+ " .bizId$",
														bizId);
									}

									procInst.getProcessContext().storeToDb();
									traversed = true;
									break;
								}
							}
						}
						if (traversed) {
							break;
						}
					}
				}
			}

		}
	}

	private void processAssignmentOutput(Map paramDefMap, Map paramValueMap,
			ActualParameterCollection actualParamCol, WfProcess procInst,
			Map boMap, Map boIdOrgIdMap) throws WfException {
		// BIZOBJ parameters are skipped. An index beyond the actual parameters is logged and
		// skipped, and a value of the approval-info type bound to a BOID or PK field is rejected.
		// Null values are still written, with a warning.
		Iterator iterator = paramDefMap.values().iterator();
		while (iterator.hasNext()) {
			FormalParameterDef paramDef = (FormalParameterDef) iterator.next();
			if (paramDef.getDataType().equals(BasicType.BIZOBJ))
				continue;
			if (paramDef.getIndex() >= actualParamCol.size()) {
				logger.error("流程定义复制节点问题造成下标越界，运行期兼容该问题");
				continue;
			}

			ActualParameterDef actualParam = (ActualParameterDef) actualParamCol
					.getObject(paramDef.getIndex());
			if (actualParam == null || actualParam.getDataField() == null) {
				continue;
			}
			String dataName = actualParam.getDataField().getName(); // 数据对象名
			Object paramValue = paramValueMap.get(paramDef.getID()); // 参数值
			if ((actualParam.getDataField().getDataType().equals(BasicType.BOID) || actualParam
					.getDataField().getDataType().equals(BasicType.PK))
					&& paramValue instanceof MultiApproveInfo) {
				logger.error("该流程审批结果输出有问题：" + "dataName" + dataName
						+ "----" + procInst.getId());
				continue;
			}
			if (paramValue == null)
				logger.warn("paramValue is null." + "dataName:" + dataName);
			// 设置流程实例数据对象
			procInst.getProcessContext()
					.putDataFieldValue(dataName, paramValue);
		}
		procInst.getProcessContext().storeToDb();

		// Each business object is mapped to its org id from the ORMAP system variable, or to ""
		// when that map is absent or empty, before the instance holds the objects.
		Object orgMap = procInst.getProcessContext().getDataFieldValue(
				RuntimeSystemVariable.ORGMAP.getValue());

		Iterator it = boMap.keySet().iterator();
		while (it.hasNext()) {
			Object boId = it.next();
			if (orgMap != null && ((Map) orgMap).size() > 0) {
				boIdOrgIdMap
						.put(boId.toString(), ((Map) orgMap).get(boId.toString()));
			} else {
				boIdOrgIdMap.put(boId.toString(), "");
			}
		}
		procInst.holdBizObj(boIdOrgIdMap);
	}

	private void processCountersignOutput(Map paramDefMap, Map paramValueMap,
			ActualParameterCollection actualParamCol,
			WfAssignment assignment, Map boMap, Map boIdOrgIdMap)
			throws WfException {
		// With no positive percentage, values are written if nothing is completed yet or no
		// completed vote rejected. With a percentage, a rejecting vote writes only when no earlier
		// rejection exists, and a passing vote writes once the share reaches the percentage.
		WfActivity activity = assignment.getActInst();
		WfProcess procInst = activity.container();
		WfAssignment[] assignments = activity
				.getAssignmentsInState(WfAssignmentState.COMPLETED);
		double percent = activity.signByPercent();
		int[] passCounts = computeApproveResultCount(assignment);
		if (percent <= 0.0D) {
			if (assignments.length == 0) {
				processAssignmentOutput(paramDefMap, paramValueMap,
						actualParamCol, procInst, boMap, boIdOrgIdMap);
			} else {
				boolean isBeforePass = computeApproveResult(assignment);
				if (isBeforePass) {
					processAssignmentOutput(paramDefMap, paramValueMap,
							actualParamCol, procInst, boMap, boIdOrgIdMap);
				}

			}
			return;
		}
		// The approval-info object is found by exact class name among the evaluated values; the
		// first one wins.
		IObjectValue ov = null;
		Iterator iter = paramValueMap.values().iterator();
		while (iter.hasNext()) {
			Object value = iter.next();
			if ((value != null)
					&& (value.getClass().getName().equals("com.dornemex.eas.base.multiapprove.MultiApproveInfo"))) {
				ov = (IObjectValue) value;
				break;
			}
		}
		// parseBoolean yields true only for "true", ignoring case. A null isPass, or no approval
		// object among the values, counts as a rejection.
		boolean isPass = ov != null && Boolean.parseBoolean(ov.getString("isPass"));
		if (!isPass) {
			if (passCounts[1] == 0) {
				processAssignmentOutput(paramDefMap, paramValueMap,
						actualParamCol, procInst, boMap, boIdOrgIdMap);
			}
			return;
		}
		if (percent < 0.0D) {
			if (passCounts[1] == 0) {
				processAssignmentOutput(paramDefMap, paramValueMap,
						actualParamCol, procInst, boMap, boIdOrgIdMap);
			}
			return;
		}

		// The +1 counts the current vote: 2 earlier passes among 5 distinct persons give 3/5 =
		// 0.6, which meets a 0.6 threshold. With zero persons the double division yields Infinity,
		// which meets any threshold.
		int personCount = getAssignmentPersonCount(assignment.getActInst());
		double ratio = (double) (passCounts[0] + 1) / personCount;
		boolean signPass = ratio >= percent;
		if (signPass) {
			processAssignmentOutput(paramDefMap, paramValueMap, actualParamCol,
					procInst, boMap, boIdOrgIdMap);
		}
	}

	private boolean isPass(Object object) throws WfException {
		try {
			Class clazzApproveResult = Class
					.forName("com.dornemex.eas.base.multiapprove.ApproveResult");
			return EnumUtils.getEnum(clazzApproveResult, "PASS").equals(object);
		} catch (ClassNotFoundException e) {
			logger.error(e);
			throw new WfException(e);
		}
	}

	private void calcRelevantObjectOutput(WfAssignment assignment) throws WfException {
		
		// Runs only for approval activities. It collects the formal parameters marked as
		// relevant-object outputs and reads each parameter's object id from its data field,
		// de-duplicating the ids. It then evaluates the parameters against those objects and
		// writes the results into the mapped data fields.
		ProcessDef procDef = getProcessDef(assignment.getMeta().getProcDefHashValue());
		
		ActivityDef activityDef = assignment.getActInst().getDefinition();
		if (!(activityDef instanceof ApproveActivityDef)) {
			return;
		}
		String applicationDefID = assignment.getMeta().getApplicationDefId();

		ApplicationDef appDef = procDef.getApplicationDef(applicationDefID);
		FormalParameterCollection list = appDef.getFormalParameters();
		ProcessContext processContext = assignment.getActInst().container().getProcessContext();
		Map parameters = new HashMap();
		Map instances = new HashMap();
		for (int i = 0, l = list.size(); i < l; i++) {
			FormalParameterDef def = list.get(i);
			if (def.isRelevantObjectOutput()) {
				parameters.put(def.getID(), def);

				DataFieldDef dataFieldDef = procDef.getDataFieldDef(getRefObjOutputDatafieldID(appDef, def));
				String dataFieldName = dataFieldDef.getName();

				Object objID = processContext.getDataFieldValue(dataFieldName);
				if (instances.get(objID) == null) {
					instances.put(objID, objID);
				}
			}
		}
		if (parameters.size() <= 0) {
			return;
		}

		Map map = null;
		try {
			// Uses the context field directly; a BizObjectNotFoundException is logged and skips
			// all writes.
			map = ScriptUtil.evalPropertyExpr(parameters, instances, context, processContext);
		} catch (BizObjectNotFoundException ex) {
			WorkflowUtils.logProcessException(assignment.getProcInstId(), this, ex, ProcessInstEventEnum.COMMON);
			map = null;
		}
		if (map != null) {
			ActualParameterCollection actualParams = ((ApproveActivityDef) activityDef).getActualParameters();
			WfProcess container = assignment.getActInst().container();
			for (Iterator iterator = parameters.values().iterator(); iterator.hasNext();) {
				FormalParameterDef paramDef = (FormalParameterDef) iterator.next();
				if (paramDef.getIndex() >= actualParams.size()) {
					logger.error("流程定义复制节点问题造成下标越界，运行期兼容该问题");
					continue;
				}
				ActualParameterDef actualParam = (ActualParameterDef) actualParams.getObject(paramDef.getIndex());
				String dataName = actualParam.getDataField().getName();
				Object paramValue = map.get(paramDef.getID());
				if (paramValue == null) {
					logger.warn(new StringBuilder().append("paramValue is null.").append("dataName:").append(dataName).toString());
				}
				container.getProcessContext().setDataFieldValue(dataName, paramValue);
			}
			container.getProcessContext().storeToDb();
		}
	}

	private String getRefObjOutputDatafieldID(ApplicationDef appDef, FormalParameterDef def) {
		// The application's "RefBOIDDatafield" attribute, when non-empty, overrides the
		// parameter's own boId as the data-field id.
		String datafieldId = "";
		if (appDef.getExtendedAttributes().get("RefBOIDDatafield") != null) {
			datafieldId = appDef.getExtendedAttributes().get("RefBOIDDatafield").getValue();
		}
		if (StringUtils.isEmpty(datafieldId)) {
			datafieldId = def.getBoId();
		}
		return datafieldId;
	}

	private int getAssignmentPersonCount(WfActivity actinst) throws WfException {
		// Counts distinct persons over non-canceled assignments, keyed by employee id or else user
		// id. For example, two assignments for employee E1 plus a canceled one for E2 give 1.
		HashSet set = new HashSet();
		Iterator<WfAssignment> iter = actinst.assignments().iterator();
		while (iter.hasNext()) {
			WfAssignment a = iter.next();
			if (WfAssignmentState.CANCELED.equals(a.getAssignmentInfo().getState())) {
				continue;
			}
			BOSUuid uuid = a.getAssignmentInfo().getAssignInfo().getPersonEmpID();
			String personId;
			if (uuid != null) {
				personId = uuid.toString();
			} else {
				personId = a.getAssignmentInfo().getAssignInfo().getPersonUserID().toString();
			}
			if (!set.contains(personId)) {
				set.add(personId);
			}
		}
		return set.size();
	}

	/**
	 * 计算会签/签批流程结果
	 * 
	 * @param assignment
	 * @return int[] - [0]通过数，[1]不通过数
	 * @throws WfException
	 */
	private int[] computeApproveResultCount(WfAssignment assignment) throws WfException {
		// With no completed assignments the result is {0, 0} and no call is made. Otherwise the
		// countersign utility is called by reflection with the context, the bill ids and the
		// completed assignment ids, and each returned row's second element counts as a pass or a
		// rejection.
		WfActivity actinst = assignment.getActInst();
		WfAssignment[] assignments = actinst.getAssignmentsInState(WfAssignmentState.COMPLETED);
		if (assignments.length == 0) {
			return new int[2];
		}
		int passCount = 0;//通过数
		int notPassCount = 0;//不通过数
		String billID = assignment.getMeta().getBizObjectIds();
		Set set = new HashSet();
		for (int i = 0, j = assignments.length; i < j; i++) {
			set.add(assignments[i].getId());
		}
		try {
			Class clazz = Class.forName("com.dornemex.eas.base.multiapprove.MultiapproveUtils");
			Class paramTypes[] = { Context.class, String.class, Set.class };
			// Loading ApproveResult first makes a missing class fail before any counting; that
			// error lands in the generic catch.
			Class.forName("com.dornemex.eas.base.multiapprove.ApproveResult");
			Method method = clazz.getMethod("getCountersignResult", paramTypes);
			Object args[] = { context, billID, set };
			Object countersignResult[][] = (Object[][]) method.invoke(clazz, args);
			for (int k = 0, l = countersignResult.length; k < l; k++) {
				boolean result = (Boolean) countersignResult[k][1];
				if (result) {
					passCount++;
				} else {
					notPassCount++;
				}
			}
			return new int[] { passCount, notPassCount };
		} catch (InvocationTargetException invocationtargetexception) {
			logger.warn(invocationtargetexception.getMessage(), invocationtargetexception);
			// A BOSException inside the call is wrapped together with its reflection wrapper; any
			// other target exception is wrapped on its own.
			Throwable throwable = invocationtargetexception.getTargetException();
			if (throwable instanceof BOSException) {
				throw new WfException(invocationtargetexception);
			} else {
				throw new WfException(throwable);
			}
		} catch (Exception exception) {
			logger.warn(exception.getMessage(), exception);
			throw new WfException(exception);
		}
	}

	private boolean computeApproveResult(WfAssignment assignment) throws WfException {
		WfActivity actinst = assignment.getActInst();
		WfAssignment[] assignments = actinst.getAssignmentsInState(WfAssignmentState.COMPLETED);
		// Must be called only when at least one completed assignment exists; otherwise it throws
		// IllegalArgumentException.
		if (assignments.length == 0) {//已进入此方法一定会有已完成的assignment
			throw new IllegalArgumentException();
		}
		assignment.getMeta().getBizObjectIds();
		Set set = new HashSet();
		for (int i = 0, j = assignments.length; i < j; i++) {
			set.add(assignments[i].getId());
		}
		double percent = actinst.signByPercent();
		int[] res = computeApproveResultCount(assignment);
		// With a percentage, passes divided by distinct non-canceled persons must reach it: 2
		// passes over 4 persons gives 0.5, enough for 0.5. Without one, any rejection fails the
		// vote.
		if (percent > 0) {//按比例签批的节点
			final int TOTAL = 3;
			HashSet personSet = new HashSet(TOTAL);
			Iterator<WfAssignment> iter = actinst.assignments().iterator();
			while (iter.hasNext()) {
				WfAssignment a = iter.next();
				if (WfAssignmentState.CANCELED.equals(a.getAssignmentInfo().getState())) {
					continue;
				}
				BOSUuid uuid = a.getAssignmentInfo().getAssignInfo().getPersonEmpID();
				String personId = uuid != null ? uuid.toString() : a.getAssignmentInfo().getAssignInfo().getPersonUserID().toString();
				if (!personSet.contains(personId)) {
					personSet.add(personId);
				}
			}
			double result_percent = (double) res[0] / personSet.size();
			if (result_percent >= percent) {
				return true;
			} else {
				return false;
			}
		} else {//默认情况：无不通过即可
			if (res[1] <= 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 获取缓存管理器
	 * 
	 * @return 缓存管理器
	 */
	public IWfCacheManager getCacheManager()
	{
		return cacheMgr;
	}

	/**
	 * 获取区域
	 * 
	 * @return 区域
	 */
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * 设置区域
	 * 
	 * @param locale 区域
	 */
	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	/**
	 * 根据发起人获取流程
	 * 
	 * @param initiatorUserID
	 * @return
	 * @throws WfException
	 */
	public ProcessInstInfo[] getProcessInstInfoByInitiator(final String initiatorUserID) throws WfException
	{
		ProcessStorer storer = getStoreManager().getProcessStorer();
		try {
			return storer.getProcessInstInfoByInitiator(initiatorUserID);
		} catch (java.sql.SQLException ex) {
			throw new WfException("SQLException", ex);
		} catch (DataAccessException e) {
			throw new WfException("DataAccessException", e);
		}
	}

	
	/**
	 * 设置流程定义是否有效
	 * @param userId 用户ID
	 * @param procDefId 给定的流程ID
	 * @param enable 激活/失效
	 * @throws WfException
	 */
	public synchronized void setProcessDefEnable(String userId, String procDefId, boolean enable) throws WfException
	{
		// Looks up the definition through its manager and applies the change while holding the
		// engine lock.
		WfProcessMgr procMgr = getProcessMgr(procDefId);
		ProcessDef procDef = procMgr.getProcessDef();

		setProcessDefEnableInternal(userId, procDef, enable);
	}

	/**
	 * 设置流程定义是否有效
	 * @param userId 用户ID
	 * @param procDef 流程定义对象
	 * @param enable 激活/失效
	 * @throws WfException
	 */
	public synchronized void setProcessDefEnable(String userId, ProcessDef procDef, boolean enable) throws WfException
	{
		setProcessDefEnableInternal(userId, procDef, enable);
	}

	/**
	 * 失效/激活 流程定义
	 * 
	 * @param userId
	 * @param procDef
	 * @param enable
	 * @throws WfException
	 */
	private void setProcessDefEnableInternal(String userId, ProcessDef procDef, boolean enable) throws WfException
	{
		// Persists the flag and role data first, then reschedules the definition, evicts the
		// cached definition by hash so later reads reload it, and updates the in-memory manager of
		// the latest inner version. The INFO log entry comes last and its failure is only warned.
		try {
			ProcessStorer storer = getStoreManager().getProcessStorer();
			storer.setProcessDefEnable(procDef.getID(), enable);
			
			WfRoleUtils.updateProcessRoledata(context(), procDef, enable);
		} catch (SQLException ex) {
			throw new WfException("SQLException", ex);
		} catch (DataAccessException e) {
			throw new WfException("DataAccessException", e);
		}
		getDefinitionMgr().scheduleProcess(procDef, null, enable);
		cacheMgr.removeProcessDef(procDef.getHashValue());
		int lastVersion = getDefinitionMgr().getProcessDefLastVersionNumber(procDef.getID());
		getProcessMgr(procDef.getID(), lastVersion).getData().setEnable(enable);

		//日志记录
		if (!wfLogger.checkLogLevel(LogTypeEnum.INFO)) {
			ProcessDefOperationEnum operation;
			if (enable) {
				operation = ProcessDefOperationEnum.ENABLED;
			} else {
				operation = ProcessDefOperationEnum.DISABLED;
			}
			try {
				wfLogger.addWfProcessDefLog(userId, LogTypeEnum.INFO, procDef.getID(), operation);
			} catch (Throwable t) {
				logger.warn("wflog error.", t);
			}
		}
	}

	/**
	 * 取消注册一个业务对象ID
	 * 
	 * @param bizObjId 业务对象ID
	 * @exception WfException
	 */
	public void unregistProcessBizObj(String bizObjId) throws WfException {
        try {
			getStoreManager().getProcessStorer().unregistProcessBizObj(bizObjId);
		} catch (DataAccessException e) {
            logger.warn(e.getMessage(), e);
			throw new WfException(e);
		} catch (SQLException e) {
            logger.warn(e.getMessage(), e);
			throw new WfException(e);
		}
    }

	public boolean existBizEventInJob(Context ctx, String bizEventId)throws WfException{
		return WfBizEventHandler.existBizEventInJob(ctx, bizEventId);
	}
	
	/**
	 * 直接创建流程事件入队列通知
	 * 
	 * @param bizEvent
	 * @throws WfException
	 */
	public void putEventQueue(WfDirectCreateProcessEvent bizEvent) throws WfException {
		// Queues the direct-creation event with the shared context for asynchronous handling.
		WfDirectCreateProcessEventHandler.enqueue(context, bizEvent);
	}

	/**
	 * 活动事件，BIZEVENT
	 * 
	 * @param event
	 * @throws WfException
	 */
	public void putEventQueue(WfBizEvent event) throws WfException {
		long start = System.currentTimeMillis();

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("WfEngine.put bizEventToQueue, BoId : ")
					.append(event.getBoId()).toString());
		}

		//无待办且带有CTRL_SHIFT_ALT标记的事件不入队列，直接处理
		if (event.getAssignmentId() == null
				&& "true".equals(event.getExtendProperty("CTRL_SHIFT_ALT"))) {
			// Events with no assignment and the "CTRL_SHIFT_ALT" flag run synchronously, so their
			// RuntimeExceptions reach the caller directly.
			acceptEvent(event);
			return;
		}

		// The checks run before the event is queued, so a failed check throws to the caller and
		// leaves nothing in the queue.
		if (event.getAssignmentId() != null) {
			WfAssignment assignment = getAssignment(event.getAssignmentId());

			//并发处理待办时的操作performer如果改变，会抛出异常
			if (!event.getUserId().equals(assignment.getMeta().getUserId())) {
				// Only the assignment's own user may submit it; a different user id is refused.
				throw new WfException(new StringBuilder("current user isn't required performer! currentUserId=")
						.append(event.getUserId()).append(", requiredUserId=")
						.append(assignment.getMeta().getUserId()).toString());
			}

			// Marking the assignment PROCESSING before queueing makes a second submit of the same
			// assignment fail here with MissMatchParticipantException until it leaves that state.
			if (WfAssignmentState.CANCELED.equals(assignment.state())||
				WfAssignmentState.COMPLETED.equals(assignment.state())||
				WfAssignmentState.REJECTED.equals(assignment.state())||
				WfAssignmentState.PROCESSING.equals(assignment.state())) {
				throw new MissMatchParticipantException(
						new StringBuilder("can not process assignment[id:")
								.append(assignment.getId()).append(", state:")
								.append(assignment.state().getValue()).append("]")
								.toString());
			}
			assignment.processing();
			String billId = assignment.getMeta().getBizObjectIds();
			event.setBoundBoId(billId);
		}

		// Creation and assignment events go to separate handler queues; the analysis timing is
		// recorded afterwards and its failure only warned.
		if (event.getAssignmentId() == null) {//新建流程
			WfBizEventHandler.enqueue(context, event);
		} else {//处理待办
			WfAssignEventHandler.enqueue(context, event);
		}

		try {
			String modulename = Thread.currentThread().getName();
			long end = System.currentTimeMillis();
			long consume = (end - start);
			wfLogger.addAnalysisData(getEngineKey(), modulename,
					"WfEngine.putEventQueue", "All", end, consume, "");
		} catch (Throwable lt) {
			logger.warn("WfLogger error.", lt);
		}
	}

	/**
	 * 删除流程实例
	 * 
	 * @param procInstId
	 * @throws WfException
	 */
	public void deleteProcInst(String procInstId) throws SQLException, WfException {
		// The engine is resolved again from the context's AIS and solution, which also sets that
		// engine's shared context; the manager of the instance's inner definition version deletes
		// it.
		WfProcess procInst = getProcessInst(procInstId);
		ProcessDef procDef = procInst.getDefinition();

		getEngine(this.context()).getProcessMgr(procDef.getID(),
				procInst.getData().getProcDefInnerVersion()).deleteProcessInst(procInstId);
	}

	/**
	 * 删除流程实例
	 * 
	 * @param procInstId
	 * @throws WfException
	 */
	public void deletePhysicsProcInst(String procInstId) throws SQLException,
			WfException {
		WfProcess procInst = getProcessInst(procInstId);
		ProcessDef procDef = procInst.getDefinition();

		getEngine(this.context()).getProcessMgr(procDef.getID(),
				procInst.getData().getProcDefInnerVersion()).deletePhysicsProcessInst(procInstId);
	}

	/**
	 * 将WorkerThread重新初始化
	 * 
	 * @throws WfException
	 */
	public void resetWorkerThread() throws WfException {
		// Only notifies buddy.
		buddy.operationPerformed("resetWorkerThread");
	}

	public static java.util.Set getEngineKeySet() {
		// Returns the live key view of the shared map, so it reflects later additions and
		// removals.
		return engineMap.keySet();
	}

	/**
	 * 获取工作流服务共享Context
	 * 
	 * @return 共享Context
	 */
	private synchronized Context getContextInternal() {
		// Builds the administrator context from the fixed user id and the engine's solution, AIS
		// and locale, logging in through simulateLogin before the cache manager exists and through
		// the cache manager afterwards. On any failure it returns null and leaves the field unset,
		// so the next call tries again.
		if (this.context == null) {
			String userName = "Administrator";
			String userId = "00000000-0000-0000-0000-00000000000013B7DE7F";
			Context ctx = new Context(new ObjectUuidPK(userId),
					this.getEngineSolution(), this.getEngineAis(), this
							.getLocale());
			ctx.setUserName(userName);
			try {
				if (this.getCacheManager() == null) {
					PermissionUtil.simulateLogin(ctx);
				} else {
					this.getCacheManager().getUserServiceContext(
							new StringBuilder(String.valueOf(userId))
									.append(",").append(userName).toString(),
							ctx);
				}
			} catch (BOSException e) {
				logger.warn("Can not load Context.", e);
				return null;
			} catch (Throwable e) {
				logger.warn("Can not load Context.", e);
				return null;
			}
			this.context = ctx;
		}
		return this.context;
	}

	/**
	 * 获取一个新的初始化的Context
	 * 
	 * @return Context
	 */
	public Context getNewContext() {
		// Same construction as getContextInternal but always fresh and never stored.
		String userName = "Administrator";
		String userId = "00000000-0000-0000-0000-00000000000013B7DE7F";
		Context ctx = new Context(new ObjectUuidPK(userId), this
				.getEngineSolution(), this.getEngineAis(), this.getLocale());
		ctx.setUserName(userName);
		try {
			if (this.getCacheManager() == null) {
				PermissionUtil.simulateLogin(ctx);
			} else {
				this.getCacheManager().getUserServiceContext(
						new StringBuilder(String.valueOf(userId)).append(",")
								.append(userName).toString(), ctx);
			}
		} catch (BOSException e) {
			logger.warn("Can not load Context.", e);
			return null;
		} catch (Throwable e) {
			logger.warn("Can not load Context.", e);
			return null;
		}
		return ctx;
	}

	/**
	 * 判断给定的待办是否在处理中
	 * 
	 * @return
	 */
	public boolean isAssignmentInQueue(String assignmentId) throws WfException {
		WfAssignment assign = getAssignment(assignmentId);
		// The mutex is keyed by the process instance, so true means some work on the same instance
		// currently holds it, not necessarily this assignment.
		String mutex = Mutex.getMutex(this.context(), assign.getProcInstId());
		return Mutex.exists(this.context(), mutex);
	}

	/**
	 * 批量终止流程
	 */
	public void batchTerminate(String[] procInstId) throws WfException {
		// Delegates to the storer and wraps SQL failures; the physical-delete variant below does
		// the same.
		try {
			getStoreManager().getProcessStorer().batchTerminate(procInstId);
		} catch (SQLException ex) {
			throw new WfException(ex);
		}
	}

	/**
	 * 批量彻底删除
	 */
	public void batchPhysicsDelete(String[] procInstId) throws WfException {
		try {
			getStoreManager().getProcessStorer()
					.batchPhysicsDelete(procInstId);
		} catch (SQLException ex) {
			throw new WfException(ex);
		}
	}

	/**
	 * 人工活动时，取值并赋给流程变量
	 */
	private void getValueToOutput(ActivityDef activityDef,
			AssignmentInfo assignmentInfo) throws BOSException {
		
		// Non-manual activities have no process variables to set.
		if (!(activityDef instanceof ManpowerActivityDef)) {
			return;
		}
		
		WfProcess wfProc = getProcessInst(assignmentInfo.getProcInstId());
		getValueToOutput(activityDef, assignmentInfo, wfProc);
	}

    public void getValueToOutput(ActivityDef activityDef, AssignmentInfo assignmentInfo, WfProcess procInst)
            throws BOSException, WfException {

        // Only pure OUT parameters without a business-object type are handled. A List value fills
        // an array data field as a Person array, and a scalar field receives its first element or
        // null. The context is stored only when at least one such parameter exists.
        ManpowerActivityDef manpowerActDef = (ManpowerActivityDef) activityDef;
        ApplicationDef appDef = manpowerActDef.getRelatedApplication();
        ActualParameterCollection actualParamCol = manpowerActDef.getActualParameters();

        Map paramDefMapOutput = new HashMap();
        Map paramDefMapOutputVal = new HashMap();

        FormalParameterCollection formalParms = appDef.getFormalParameters();
        for (int i = 0; i < formalParms.size(); i++) {
            FormalParameterDef paramDef = formalParms.get(i);
            if (paramDef.getMode().equals(FormalParameterMode.OUT)) {
                // 忽略业务输出参数
                if (paramDef.getBoId() == null || paramDef.getBoId().equals("")) {
                    paramDefMapOutput.put(paramDef.getID(), paramDef);
                }
            }
        }
        paramDefMapOutputVal = this.getValueForParams(paramDefMapOutput, activityDef, assignmentInfo);

        Iterator iterator = paramDefMapOutput.values().iterator();

        /**给output 参数赋值*/
        while (iterator.hasNext()) {
            FormalParameterDef paramDef = (FormalParameterDef) iterator
                    .next();
            if (paramDef.getIndex() >= actualParamCol.size()) {
                // 流程定义复制节点问题造成下标越界，运行期兼容该问题
                logger.error("流程定义复制节点问题造成下标越界，运行期兼容该问题");
                continue;
            }
            ActualParameterDef actualParam = (ActualParameterDef) actualParamCol.getObject(paramDef
                    .getIndex());
            String dataName = actualParam.getDataField().getName();

            Object paramValue = paramDefMapOutputVal.get(paramDef.getID());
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
                // Parameters whose names getValueForParams does not recognise have no map entry, so
                // their data field is set to null here.
                procInst.getProcessContext().setDataFieldValue(dataName, paramValue);
            }
        }

        if (paramDefMapOutput.size() > 0) {
            procInst.getProcessContext().storeToDb();
        }
    }

    private Map getValueForParams(Map map, ActivityDef activityDef, AssignmentInfo assignmentInfo)
            throws BOSException {
        // The performer list starts with the current user's Person and then adds the Person of
        // each completed assignment on the activity instance, without removing duplicates.
        AssignmentInfo[] assigns = getAssignmentByActInstId(assignmentInfo.getActInstId());
        List performers = new ArrayList();
        Person currentPerson = getPariticipantProvider().getPersonByUserId(this.context(),
                assignmentInfo.getUserId());
        performers.add(currentPerson);
        int count = assigns.length;
        for (int i = 0; i < count; i++) {
            AssignmentInfo assign = assigns[i];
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
            // Recognized names are activityID, activityName, activityInstID, processName,
            // Performer and processInstID, with names read in the "L2" locale; an empty name is
            // skipped, and unrecognized names get no entry.
            if (paramDef.getName() != null) {
                if (paramDef.getName().equals("")) {
                    continue;
                } else if (paramDef.getName().equals("activityID")) {
                    String activityId = activityDef.getID();
                    retVal.put(paramDef.getID(), activityId);
                } else if (paramDef.getName().equals("activityName")) {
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
        if (state == RUNNING) {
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
        // A null or empty array does nothing; storage failures are wrapped with their message.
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

    public WfCorrelationMatchMgr getCorrelationMatchMgr() {
        return this.correlationMatchMgr;
    }

    /**
     * The counters are volatile so readers on other threads see the latest written value; the
     * increments are synchronized so concurrent ones are not lost.
     */
    private volatile long usedTime = 0;

    public long getUsedTime() {
        return usedTime;
    }

    /**
     * Additions run under the engine lock so concurrent increments are not lost; the counters
     * below follow the same pattern.
     */
    public synchronized void increaseUsedTime(long time) {
        usedTime += time;
    }

    private volatile int newProcessInstCount = 0;

    public int getNewProcessInstCount() {
        return newProcessInstCount;
    }

    public synchronized void increaseNewProcessInstCount() {
        newProcessInstCount++;
    }

    private volatile int completeProcessInstCount = 0;

    public int getCompleteProcessInstCount() {
        return completeProcessInstCount;
    }

    public synchronized void increaseCompleteProcessInstCount() {
        completeProcessInstCount++;
    }

    public int getWfQueueSize() {
        // Always -1.
        return -1;
    }

    /**
     * Built by a field initializer, which runs before the constructor body, so initWfEventHandlers
     * can register handlers during init.
     */
    private WfEventService eventSvc = new WfEventService();

    public WfEventService eventService() {
        return eventSvc;
    }
    static {
        try {
            // Any load or instantiation failure leaves the shared parser null and is logged,
            // without preventing the class from loading.
            Class cls = Class.forName(FLOW_PARSER);
            parser = (IFlowParser) cls.newInstance();
        } catch (Exception e) {
            parser = null;
            logger.error("{com.dornemex.bos.workflow.engine.parser.FlowParser}没有部署!", e);
        }

    }

    /**
     * Static initializers run in textual order, so this map is assigned after the parser block
     * above, which does not use it.
     */
    private static ConcurrentHashMap engineMap = new ConcurrentHashMap();

    private static void initWfEventHandlers(WfEngine engine) {
        { // 注册系统内置自动执行事件功能
            // sysEvents maps a handler class name to its event name. Entries from wf_events.xml
            // are registered unless their handler is one of these classes, so the built-in binding
            // wins. Bad entries are logged and skipped.
            Map<String/*event*/, String/*handler*/> sysEvents = new HashMap<String, String>();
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

        // A missing "Workflow" root, "events" child or event list returns early, which also skips
        // the three fixed process-end registrations below.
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

    private static void registerEventHandler(WfEngine engine, String event, String className) {
        // Any load or instantiation failure is logged and the handler skipped; a refused
        // registration is logged with both the event and class names.
        Object handler = null;
        try {
            Class cls = Class.forName(className);
            handler = cls.newInstance();
        } catch (Throwable e) {
            logger.warn("init activity event handler {" + className + "} failed!", e);
            return;
        }
        boolean registered = engine.eventService().registerEventHandler(event, handler);
        if (!registered) {
            logger.warn("init activity event handler failed, {" + event + "}is an invalid event, or {"
                    + className + "} is an invalid eventHandler!");
        }
    }

    /**
     * 查询业务单是否已启动工作流
     */
    public boolean selectProcessRecordForduplicateCommit(String bizObjID) {

        // True when a relation row for the object was created within the configured timeout: with
        // 5 minutes at 10:00, rows created after 09:55 count. SQL errors are logged and give
        // false.
        Connection cn = null;
        PreparedStatement stmt = null;
        boolean isRecord = false;

        ResultSet res = null;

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
        // Only when auto-trim is enabled: the count for id rises by one and the time is refreshed
        // on every mark, while the text is kept from the first. Two marks give num 2.
        if (!EngineConfig.getInstance().isAutoTrimPriority()) {
            return;
        }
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
            ars.setNum(ars.getNum() + 1);
            ars.setTime(System.currentTimeMillis());
            applicationRunState.put(id, ars);
        }
    }

    /**
     * 移除流程上的运行标记
     */
    public void removeApplicationRunMark(String id) {
        // Decrements the count and removes the entry once it reaches zero or less; unknown ids are
        // ignored.
        if (!EngineConfig.getInstance().isAutoTrimPriority()) {
            return;
        }
        synchronized (applicationRunState) {
            if (applicationRunState.containsKey(id)) {
                ApplicationRunState ars = (ApplicationRunState) applicationRunState.get(id);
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
        // Time is measured from the latest mark. The lower thresholds are checked first and return
        // 1, the lowest ones return 2. For example, with a lower count of 10 and 600000 ms, 12
        // marks with the last one 15 minutes ago return 1.
        if (!EngineConfig.getInstance().isAutoTrimPriority()) {
            return 0;
        }
        synchronized (applicationRunState) {
            if (!applicationRunState.containsKey(id)) {
                return 0;
            }
            ApplicationRunState ars = (ApplicationRunState) applicationRunState.get(id);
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
        // Delegates to the cached process instance.
        WfProcess wfProcess = this.getProcessInst(procInstId);
        return wfProcess.getPersonsByProcessExecutor(processExecutorType);
    }

    /**
     * 根据传递的BOSID, 直接启动WF流程
     * @param event
     * @throws WfException
     */
    public void acceptWfDirectCreateProcessEventSupport(WfDirectCreateProcessEvent event) throws WfException {
        // TransactionRollbackException passes through unlogged; anything else is logged, recorded
        // as an engine error, and rethrown as WfException.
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
        // A missing manager throws WfException. The process then starts at the first manual
        // activity after the start node, through the four-argument createProcInst, which maps the
        // business object id to itself.
        String procDefId = event.getProcDefId();
        WfProcessMgr processMgr = this.getProcessMgr(procDefId);
        if (processMgr == null) {
            throw new WfException("Can't find processDef with id:" + procDefId);
        }
        ProcessDef processDef = processMgr.getProcessDef();
        ActivityDef firstActDef = this.getFirstManpowerActivityDef(processDef);

        this.createProcInst(event.getUserId(), event.getProcDefId(), firstActDef.getID(), event
                .getBoId());
    }
    
}
