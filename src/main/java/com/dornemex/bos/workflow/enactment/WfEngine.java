package com.dornemex.bos.workflow.enactment;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.ORMServiceLocation;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.WfLogConfig;
import com.dornemex.bos.workflow.biz.IBizProcFinder;
import com.dornemex.bos.workflow.biz.event.WfEventProducer;
import com.dornemex.bos.workflow.botp.IBotpProvider;
import com.dornemex.bos.workflow.cleaner.ProcessContextCleaner;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.enactment.cache.IWfCacheManager;
import com.dornemex.bos.workflow.enactment.cache.WfCacheManagerTxWapper;
import com.dornemex.bos.workflow.enactment.message.WfMessageManager;
import com.dornemex.bos.workflow.enactment.message.WfMessageSender;
import com.dornemex.bos.workflow.enactment.trace.WfLogger;
import com.dornemex.bos.workflow.engine.core.FlowContextLoader;
import com.dornemex.bos.workflow.engine.core.FlowProfileLoader;
import com.dornemex.bos.workflow.engine.core.IFlowCache;
import com.dornemex.bos.workflow.engine.core.IFlowParser;
import com.dornemex.bos.workflow.engine.core.Mutex;
import com.dornemex.bos.workflow.engine.core.thread.DumpBizAlterInfo;
import com.dornemex.bos.workflow.exception.engine.WfEngineNotRunningException;
import com.dornemex.bos.workflow.extscheme.mailApprove.microsoft.MicroSoftGraphWorker;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.WfEngineEventEnum;
import com.dornemex.bos.workflow.participant.IParticipantProvider;
import com.dornemex.bos.workflow.security.IPermissionProvider;
import com.dornemex.bos.workflow.service.WorkCalendarService;
import com.dornemex.bos.workflow.store.StoreManager;
import com.dornemex.bos.workflow.util.EngineConfig;
import com.dornemex.bos.workflow.util.WfDbUtil;
import com.dornemex.bos.workflow.workcalendar.IWorkCalendarDayProvider;
import com.dornemex.cbos.process.vm.model.Flow;
import com.dornemex.util.objbuddy.BuddyObjectFactory;
import com.dornemex.util.objbuddy.IBuddyObject;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * 单一的WfEngine实例和单一的ais+solution组一起使用
 */
public final class WfEngine
{	
	public static final String LAST_PROCESSED_ASSIGN = "$LAST_PROCESSED_ASSIGN$";
	
	private final IBuddyObject buddy ;
	
    protected static final Logger logger = Logger.getLogger(WfEngine.class);
    
    private static final String FLOW_PARSER = "com.dornemex.bos.workflow.engine.parser.FlowParser";
    private static final String FLOW_CACHE = "com.dornemex.bos.workflow.engine.adapter.FlowCache";
    
    private static IFlowParser parser;
    
    /**
     * The map holds one engine per "ais|solution" key. Reads go through containsKey and get, and
     * creation happens only under the class lock and the map lock.
     */
    private static ConcurrentHashMap engineMap;
    
    private StoreManager	storeManger;
    
    private WfDefinitionMgr definitionMgr;
    
    private String	wfEngineKey;

    private String	wfSolution;

    private String	wfAis;

    private WfMessageManager wfMessageManager;
    
    private WfMessageSender wfMessageSender;
    
    private IWfCacheManager		cacheMgr;

    private ArrayList	eventPolicies = new ArrayList();

    private Locale locale;

    private Context	context;

    private IParticipantProvider participantProvider;

    private IPermissionProvider permissionProvider;

    private IBotpProvider botpProvider;

    private IWorkCalendarDayProvider workCalendarDayProvider;

    private IBizProcFinder bizProcFinder;
    
    
    public static final int NOT_RUNNING = 0;
    public static final int RUNNING = 1;
    
    /**
     * getEngine throws WfEngineNotRunningException unless this is RUNNING.
     */
    private int state = NOT_RUNNING;
    private WfLogConfig	 logConfig = new WfLogConfig();
    
    private WfLogger wfLogger;
    private Context initCtx;
    
    public Date createdDate = new Date();
    
    private WfEventProducer		eventProducer;
    
    private WfProcessServiceMgr processServiceMgr;
    
    private WfCorrelationMatchMgr		correlationMatchMgr;
    
    private HashMap applicationRunState;
    
    private IFlowCache flowCache;
    
    private FlowContextLoader flowContextLoader ;
    
    private FlowProfileLoader profileLoader;
    
    // 清除无效的 t_wfr_transqueque 项
    private static void clearInvalidTransqueue(Context ctx)
    {
        Connection cn = null;
        Statement smt = null;

        try
        {
            cn = WfDbUtil.getConnection(ctx);
            smt = cn.createStatement();

            // 删除 procinst 丢失的 trans queue 记录
            String sql = "delete from t_wfr_transqueque where not exists(select fprocinstid from t_wfr_procinst where fprocinstid=t_wfr_transqueque.fprocinstid)";
           
            // This deletes queue rows whose process instance row no longer exists. i is the number
            // of rows removed, and it is logged only when positive.
            int i = executeUpdate(sql, smt);
            
            if (i > 0)
            {
                String msg = new StringBuilder("{").append(i) .append("} transqueue items were deleted because their procinsts were lost!").toString();
                
                logger.warn(msg);
            }
        }
        catch (Throwable t)
        {
            // Any failure is only logged as a warning, so the engine still gets created.
            logger.warn("remove invalid transqueue items failed!", t);
        }
        finally
        {
            // The statement and connection are closed whether or not the delete succeeded.
            WfDbUtil.cleanup(smt, cn);
        }
    }

    /**
     * @param key ais|solution
     * @throws WfException
     */
    private WfEngine(String key) throws WfException
    {
    	// The key splits at the first '|': "demo|eas" gives ais "demo" and solution "eas", and
    	// "demo|eas|x" gives solution "eas|x". A key with no '|' makes substring(0, -1) throw
    	// StringIndexOutOfBoundsException before the empty checks below.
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
    	
    	if (getLocale() == null)
    	{
    		setLocale(new Locale("l2"));
    	}
    	
    	// The flow cache is loaded before init(). If its class is missing, engine creation stops
    	// with WfException.
    	this.initFlowCache();
    	this.flowContextLoader = new FlowContextLoader(this.context());
    	this.profileLoader = new FlowProfileLoader(this.context());
    	// This runs on every engine creation. Its failures are only logged, so creation carries
    	// on.
    	WfEngine.clearInvalidTransqueue(this.context());
    	
        this.init();
        this.applicationRunState = new HashMap() ;
        // The buddy is created last, after init(). An error from its initialize() is logged and
        // does not stop creation.
        buddy = BuddyObjectFactory.getInstance(this);
        try {
	        buddy.initialize();
        }catch(Throwable e){
        	logger.warn(e.getMessage(),e);
        }
    }
    
    private void initFlowCache() throws WfException{
    	try {
    		Class c = Class.forName(WfEngine.FLOW_CACHE);
    		
    		// The class is instantiated by name through reflection, so it needs an accessible
    		// no-argument constructor. The cache is told its owning engine right away.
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
    	this.storeManger = new StoreManager(this);
    }
    
    private void initContext()
    {
    	Context ctx = this.context() ;
    	
    	if( this.initCtx == null) this.initCtx = ctx ;
    }
    
    private void initLogConfig()
    {
    	setLogConfig( EngineConfig.getInstance().getLogConfig() ) ;
    }

    private void initCachManager() throws WfException
    {
    	this.cacheMgr = new WfCacheManagerTxWapper(this);
    	
    	cacheMgr.init();
    }
       
    private void initWfLogger() {
    	this.wfLogger = new WfLogger(this.storeManger);
	}
    
    private void logEngineCreationEvent() {
    	// The creation record is written only when checkLogLevel(INFO) returns false. A failure
    	// while writing it is logged and never stops init.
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
    
    private void initPariticipantProvider() throws WfException
    {
        this.participantProvider = this.getPariticipantProvider() ;
    }
    
    private void initMessageManager() {
    	if ( this.wfMessageManager == null ) {
    		this.wfMessageManager = new WfMessageManager();
    	}
	}
    
    private void initMessageSender() throws WfException {
		if ( this.wfMessageSender == null ) {
			this.wfMessageSender = new WfMessageSender(this);
		}
		// init() runs on every call, even when the sender already exists.
		this.wfMessageSender.init();
	}

    private void init() throws WfException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder().append("workflow engine begin init, ais : ").append(this.getEngineAis()) .append(", solution : ").append(this.getEngineSolution()).toString());
        }
        
        
        Mutex.init(context());
        // The store manager must exist before initWfLogger, which passes it to the WfLogger
        // constructor. Swapping the two would hand WfLogger a null store manager.
        this.initStoreManager() ;
        // Only the first context seen is kept. Later context changes do not alter initCtx.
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
        this.initCachManager() ;
        this.initPariticipantProvider();
        this.initDumpBizAlterInfo();
        this.initMailApproveWorker();
        
        if (logger.isDebugEnabled())
        {
            logger.debug(new StringBuilder().append("workflow engine end init, ais : ").append(this.getEngineAis()) .append(", solution : ").append(this.getEngineSolution()).toString());
        }
        
    }
    
    private void initDumpBizAlterInfo()
    {
    	DumpBizAlterInfo.enqueue(this.context());
    }
    
    private void initMailApproveWorker()
    {
    	ORMServiceLocation loc = new ORMServiceLocation("license");
    	// The Graph worker starts only where the license service is local. Each engine starts its
    	// own thread, named "MicroSoftGraphWorker_" followed by the AIS.
    	if(loc.isLocal()) {
	        MicroSoftGraphWorker dispatchTask = new MicroSoftGraphWorker(this.context);
	        Thread t = new Thread(dispatchTask);
	        t.setName(new StringBuilder("MicroSoftGraphWorker_").append(this.context.getAIS()).toString());
	        t.start();
    	}
    }
    
    private void initCleaner() {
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
    
    public static IFlowParser getFlowParser(){
    	return WfEngine.parser;
    }
    
    public static String getFlowDescription(ProcessDef def) {

    	// The output is two comment blocks, the diagram dump and then the micro-program dump, each
    	// preceded by two CRLF pairs.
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
    	WfEngine engine = null ;
    	
    	if(WfEngine.engineMap.containsKey(key)) 
    	{
    		// This is the fast path, with no lock. A cached engine takes the caller's context on
    		// every call, and this happens before the state check, so the context is set even when
    		// the call then throws.
    		engine =(WfEngine)WfEngine.engineMap.get(key);
    		//此处不允许用ctx，而应为用户上下文。
    		if(inCtx != null)
    			engine.setContext(inCtx);
    		// An engine that is in the map but not RUNNING stays there, so every later call for
    		// this key keeps failing here.
    		if(WfEngine.RUNNING != engine.getState() ) {
    			throw new WfEngineNotRunningException("WfEngine["+key+"] is not running!");
    		}
    		
    		return engine;
    	}
    	
    	// Both locks are held while the map is checked again, so two callers that both missed the
    	// fast path cannot build two engines for one key.
    	synchronized(WfEngine.class) //哪怕只在此代码段头放了synchronized,在多CPU中，也无法判决containsKey
    	{
    		synchronized(WfEngine.engineMap) { 
    			if(WfEngine.engineMap.containsKey(key)) {//如上方只有粗脚镣式synch时，在此有必要重判这个条件
    				engine =(WfEngine)WfEngine.engineMap.get(key);
    			}
    			else
    			{
    				// A new engine is built from the key alone. inCtx is not applied to it on this
    				// path.
    				engine = new WfEngine(key);
    				//合法化引擎：这可能是抛异常的危险区！
    				engine.start();
    				// The engine enters the map only after start() returns. If the constructor or
    				// start() throws, nothing is cached and the next call for this key tries
    				// again.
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
    	WfEngine engine = null ;
    	
    	// Unlike getEngine, this path neither checks the RUNNING state nor applies a context, so
    	// it can return an engine that is not running.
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
        // Only null falls back to "eas". An empty solution passes through and the constructor
        // rejects it. For example, ("demo", null) yields the key "demo|eas".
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
        String ais = ctx.getAIS();
        String solution = ctx.getSolution();
        
    	// This uses the same default as getEngine(String, String), so a context without a solution
    	// maps to the "eas" engine.
    	if(solution == null) {
	       solution = "eas";   //solution不能为空
        }
    	
        String key = ais + "|" + solution;
        engine = getEngine(key,ctx);
        return engine;
    }

    public static boolean exist(String ais, String solution) throws WfException {
    	// This reports only presence in the map, not whether that engine is RUNNING.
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
		if(WfEngine.engineMap != null && WfEngine.engineMap.size() > 0) 
    	{
			// The method already holds the class lock, and this inner class lock is reentrant.
			synchronized(WfEngine.class)
	    	{
				synchronized(WfEngine.engineMap) 
				{
					Iterator it = WfEngine.engineMap.values().iterator();
					
					while (it.hasNext())
					{
						WfEngine engine = (WfEngine) it.next();
						if(engine == null) continue;
						
						// If one engine's clearCache throws, the loop stops and the remaining
						// engines keep their caches.
						engine.clearCache();
					}
				}
	    	}
    	}
	}

    public void clearCache() throws WfException {
       cacheMgr.cleanUp();
       // This runs only after cleanUp returns. If cleanUp throws, the buddy is not told.
       buddy.operationPerformed("clearCache");
    }
    
    public IPermissionProvider getPermissionProvider() {        
        // The provider is loaded lazily with a double check: the class named in EngineConfig is
        // instantiated once per engine. A null name leaves the provider null, so this returns null
        // and reads the config again on each call. A reflection failure becomes an
        // IllegalArgumentException.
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
        // This uses the same lazy load as the permission provider, and returns null in the same
        // way when no class is configured.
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
    	if ( this.workCalendarDayProvider != null) { return this.workCalendarDayProvider; }
        synchronized(this){
        	if(this.workCalendarDayProvider == null) 
	        {
		        String workCalendarDayProviderClassName = EngineConfig.getInstance().getWorkCalendarDayProvider();
		        // A null or empty class name falls back to WorkCalendarService.getInstance()
		        // instead of leaving the provider unset.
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
    	// The value comes from the global EngineConfig, so every engine returns the same server
    	// key.
    	EngineConfig ec = EngineConfig.getInstance();
        return ec.getServerKey();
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
    
}
