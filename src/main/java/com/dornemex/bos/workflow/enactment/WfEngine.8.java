package com.dornemex.bos.workflow.enactment;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.biz.WfDirectCreateProcessEvent;
import com.dornemex.bos.workflow.cust.app.impl.WfRoleUtils;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ActualParameterCollection;
import com.dornemex.bos.workflow.define.ActualParameterDef;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.DataFieldDef;
import com.dornemex.bos.workflow.define.FormalParameterCollection;
import com.dornemex.bos.workflow.define.FormalParameterDef;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.extended.ApproveActivityDef;
import com.dornemex.bos.workflow.enactment.cache.IWfCacheManager;
import com.dornemex.bos.workflow.enactment.trace.WfLogger;
import com.dornemex.bos.workflow.engine.core.Mutex;
import com.dornemex.bos.workflow.engine.core.thread.WfAssignEventHandler;
import com.dornemex.bos.workflow.engine.core.thread.WfBizEventHandler;
import com.dornemex.bos.workflow.engine.core.thread.WfDirectCreateProcessEventHandler;
import com.dornemex.bos.workflow.exception.BizObjectNotFoundException;
import com.dornemex.bos.workflow.exception.MissMatchParticipantException;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.ProcessDefOperationEnum;
import com.dornemex.bos.workflow.metas.ProcessInstEventEnum;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.store.ProcessStorer;
import com.dornemex.bos.workflow.util.PermissionUtil;
import com.dornemex.bos.workflow.util.ScriptUtil;
import com.dornemex.bos.workflow.util.WorkflowUtils;
import com.dornemex.util.StringUtils;
import com.dornemex.util.objbuddy.IBuddyObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class WfEngine {
	private final IBuddyObject buddy;

	/**
	 * 工作流引擎对象日志记录器
	 */
	protected static final Logger logger = Logger.getLogger(WfEngine.class);

	/**
	 * Static, so it is shared by every engine instance; getEngineKeySet returns its key set
	 * directly.
	 */
	private static ConcurrentHashMap engineMap;

	private IWfCacheManager cacheMgr;
	private java.util.Locale locale;
	private Context context;

	private WfLogger wfLogger;

	/**
	 * For approve activities only: evaluates the formal parameters flagged as relevant object
	 * output against the object IDs held in their data fields, then copies the results into the
	 * data fields of the matching actual parameters.
	 */
	private void calcRelevantObjectOutput(WfAssignment assignment) throws WfException {
		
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
			FormalParameterDef def = (FormalParameterDef) list.get(i);
			if (def.isRelevantObjectOutput()) {
				parameters.put(def.getID(), def);

				DataFieldDef dataFieldDef = procDef.getDataFieldDef(getRefObjOutputDatafieldID(appDef, def));
				String dataFieldName = dataFieldDef.getName();

				Object objID = processContext.getDataFieldValue(dataFieldName);
				// Used as a set keyed by object ID, so an ID shared by several parameters is
				// evaluated once.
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
				// A formal index beyond the activity's actual parameters skips only that
				// parameter; the rest are still written.
				if (paramDef.getIndex() >= actualParams.size()) {
					logger.error("流程定义复制节点问题造成下标越界，运行期兼容该问题");
					continue;
				}
				ActualParameterDef actualParam = (ActualParameterDef) actualParams.getObject(paramDef.getIndex());
				String dataName = actualParam.getDataField().getName();
				Object paramValue = map.get(paramDef.getID());
				// A null result is still written, clearing the data field; only a warning is
				// logged.
				if (paramValue == null) {
					logger.warn(new StringBuilder().append("paramValue is null.").append("dataName:").append(dataName).toString());
				}
				container.getProcessContext().setDataFieldValue(dataName, paramValue);
			}
			// The context is stored once, after all fields are set.
			container.getProcessContext().storeToDb();
		}
	}

	private String getRefObjOutputDatafieldID(ApplicationDef appDef, FormalParameterDef def) {
		String datafieldId = "";
		// The application's RefBOIDDatafield attribute wins; when it is absent or empty, the
		// parameter's own BO ID is the data field ID.
		if (appDef.getExtendedAttributes().get("RefBOIDDatafield") != null) {
			datafieldId = appDef.getExtendedAttributes().get("RefBOIDDatafield").getValue();
		}
		if (StringUtils.isEmpty(datafieldId)) {
			datafieldId = def.getBoId();
		}
		return datafieldId;
	}

	/**
	 * Counts distinct people among non-canceled assignments, preferring the employee ID and
	 * falling back to the user ID. Example: three assignments, one canceled and two to the same
	 * employee, give 1.
	 */
	private int getAssignmentPersonCount(WfActivity actinst) throws WfException {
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
		WfActivity actinst = assignment.getActInst();
		WfAssignment[] assignments = actinst.getAssignmentsInState(WfAssignmentState.COMPLETED);
		// No completed assignment gives {0, 0} without calling the multi-approve code.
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
			// Loaded only so that a missing ApproveResult class fails here as
			// ClassNotFoundException, which becomes a WfException.
			Class.forName("com.dornemex.eas.base.multiapprove.ApproveResult");
			Method method = clazz.getMethod("getCountersignResult", paramTypes);
			Object args[] = { context, billID, set };
			// clazz is passed as the target, which works only if getCountersignResult is static.
			Object countersignResult[][] = (Object[][]) method.invoke(clazz, args);
			for (int k = 0, l = countersignResult.length; k < l; k++) {
				// Element 1 of each row is the Boolean pass flag. Example: rows with true, true,
				// false give {2, 1}.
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
			Throwable throwable = invocationtargetexception.getTargetException();
			// A BOSException cause is wrapped together with its InvocationTargetException; any
			// other cause is wrapped on its own.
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
		// Callers must have at least one completed assignment; otherwise IllegalArgumentException.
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
		// A positive sign percentage selects ratio mode; zero or less selects the rule that any
		// rejection fails.
		if (percent > 0) {//按比例签批的节点
			// TOTAL is only the set's initial capacity, not a limit on people.
			final int TOTAL = 3;
			HashSet personSet = new HashSet(TOTAL);
			Iterator<WfAssignment> iter = actinst.assignments().iterator();
			while (iter.hasNext()) {
				WfAssignment a = iter.next();
				if (WfAssignmentState.CANCELED.equals(a.getAssignmentInfo().getState())) {
					continue;
				}
				String personId = a.getAssignmentInfo().getAssignInfo().getPersonEmpID().toString();
				if (!personSet.contains(personId)) {
					personSet.add(personId);
				}
			}
			int result_percent = res[0] / personSet.size();
			if (result_percent >= percent) {
				return true;
			} else {
				return false;
			}
		} else {//默认情况：无不通过即可
			// Example: 3 passes and 0 rejections give true; a single rejection gives false.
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
			ProcessInstInfo processInstInfoArray[] = storer.getProcessInstInfoByInitiator(initiatorUserID);
			return processInstInfoArray;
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
		// Both overloads synchronize on the engine, so enable and disable calls run one at a time.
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
		// The database flag and role data are written first. A SQL or data access failure throws
		// before scheduling, cache eviction or the manager update happens.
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
		// Only the manager of the latest version gets the new flag; managers of earlier versions
		// keep theirs.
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
			acceptEvent(event);
			return;
		}

		if (event.getAssignmentId() == null) {//新建流程
			WfBizEventHandler.enqueue(context, event);
		} else {//处理待办
			WfAssignEventHandler.enqueue(context, event);
		}
		// The event is already queued when these checks run. A failed check throws to the caller
		// but leaves the event in the queue.
		if (event.getAssignmentId() != null) {
			WfAssignment assignment = getAssignment(event.getAssignmentId());

			//并发处理待办时的操作performer如果改变，会抛出异常
			if (!event.getUserId().equals(assignment.getMeta().getUserId())) {
				throw new WfException(new StringBuilder("current user isn't required performer! currentUserId=")
						.append(event.getUserId()).append(", requiredUserId=")
						.append(assignment.getMeta().getUserId()).toString());
			}

			// Only an assignment that is not yet canceled, completed, rejected or processing can
			// be taken. Marking it processing below makes a second concurrent event for the same
			// assignment fail here.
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
			// The bound business object IDs come from the assignment, not from the event.
			event.setBoundBoId(billId);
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
		WfProcess procInst = getProcessInst(procInstId);
		ProcessDef procDef = procInst.getDefinition();

		// The manager is picked by definition ID and the instance's own inner version, so an
		// instance of an older version is deleted by that version's manager.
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
		buddy.operationPerformed("resetWorkerThread");
	}

	public static java.util.Set getEngineKeySet() {
		return engineMap.keySet();
	}

	/**
	 * 获取工作流服务共享Context
	 * 
	 * @return 共享Context
	 */
	private synchronized Context getContextInternal() {
		// Built lazily under the engine lock. On failure, null is returned and nothing is cached,
		// so the next call tries again.
		if (this.context == null) {
			String userName = "Administrator";
			String userId = "00000000-0000-0000-0000-00000000000013B7DE7F";
			Context ctx = new Context(new ObjectUuidPK(userId),
					this.getEngineSolution(), this.getEngineAis(), this
							.getLocale());
			ctx.setUserName(userName);
			try {
				// Without a cache manager the login is simulated; otherwise the user service
				// context is looked up by the key "userId,userName".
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
		// Builds a new context on every call and never caches it; returns null if loading fails.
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
		// "In queue" means the process instance's mutex exists, so every assignment of an instance
		// that holds the mutex reports true.
		String mutex = Mutex.getMutex(this.context(), assign.getProcInstId());
		return Mutex.exists(this.context(), mutex);
	}

	/**
	 * 批量终止流程
	 */
	public void batchTerminate(String[] procInstId) throws WfException {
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
		
		// Only manpower activities take output values; any other activity is ignored.
		if (!(activityDef instanceof ManpowerActivityDef)) {
			return;
		}
		
		WfProcess wfProc = getProcessInst(assignmentInfo.getProcInstId());
		getValueToOutput(activityDef, assignmentInfo, wfProc);
	}
}
