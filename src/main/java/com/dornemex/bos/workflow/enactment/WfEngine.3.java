package com.dornemex.bos.workflow.enactment;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.framework.ejb.EJBFactory;
import com.dornemex.bos.kscript.runtime.Interpreter;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.BizProcInfo;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ConditionDef;
import com.dornemex.bos.workflow.define.ConditionType;
import com.dornemex.bos.workflow.define.ExpressionCollection;
import com.dornemex.bos.workflow.define.ExpressionDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.StartActivityDef;
import com.dornemex.bos.workflow.define.TransitionCollection;
import com.dornemex.bos.workflow.define.TransitionDef;
import com.dornemex.bos.workflow.enactment.queue.impl.WfTransQueueEntry;
import com.dornemex.bos.workflow.enactment.trace.WfLogger;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.metas.WfEngineEventEnum;
import com.dornemex.bos.workflow.util.ScriptUtil;
import com.dornemex.bos.workflow.util.WfRoleInvoke;
import com.dornemex.util.ObjectUtils;
import com.dornemex.util.StringUtils;
import com.dornemex.util.db.SQLUtils;
import com.dornemex.util.profile.ProfileConfig;
import com.dornemex.util.profile.ThreadProfileContext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public final class WfEngine{

	protected static final Logger logger = Logger.getLogger(WfEngine.class);

	
	private Context context;
	private WfLogger  wfLogger;	
	
	/**
	 * 接受任务完成的事件。
	 * @param event BOS工作流业务事件。
	 * @throws WfException
	 */
	public void acceptAssignmentEvent(WfBizEvent event) throws WfException {
		
		// Holds the business object id as both key and value. It stays empty when the event
		// carries no id.
		Map boMap = new HashMap(1);

		if(event.getBoId()!=null && event.getBoId().length()>0){
			boMap.put(event.getBoId(), event.getBoId());
		}

		long l=System.currentTimeMillis();
		
		final WfAssignment assign = getAssignment(event.getAssignmentId());
		
		// A completed, cancelled or rejected assignment is ignored with a warning rather than an
		// exception, so a repeated submit is harmless.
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
		
		final ProcessContext ctx = getProcessInst(assign.getProcInstId()).getProcessContext();

		// Copy designated performers and the locale into the process context before execution, so
		// the activities created by this step can read them.
		if (event.getExtendProperties() != null) {
			Map performers = (Map) event.getExtendProperties().get("DesignateNextActivityPerformerWhenSubmit");
			if (performers != null) {
				ctx.putDataFieldValues(performers);
			}

			Locale loacle = (Locale) event.getExtendProperty("lastRealLocale");
			if (loacle != null) {
				ctx.putDataFieldValue("lastRealLocale", loacle);
			}
		}

		try {
			executeAssignment(boMap, assign);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			// Rollback and workflow exceptions keep their type for the caller. Any other Throwable
			// is wrapped in a WfException.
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

		IObjectValue bizObject;
		try {
			bizObject = getBizObject(boID);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A load failure is logged and returns null, which callers cannot tell apart from "no
			// process matched".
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
		// The first matching entry wins, so the array order is the priority order.
		for( int i=0,size=bizProcInfos.length; i<size; i++ ) {
			
			final BizProcInfo bizProcInfo = bizProcInfos[i];

			final String tStartCondition = bizProcInfo.getStartCondition();

			// 未设启动条件时按启动连接弧的条件判断
			if ( StringUtils.isEmpty(tStartCondition) ) {
				
				WfProcessMgr wfProcessMgr = getProcessMgr(bizProcInfo.getProcDefId());
				// Disabled process definitions are skipped even when their conditions would match.
				if (!wfProcessMgr.getData().isEnable())
					continue;
				
				ActivityDef startActivityDef = wfProcessMgr.getProcessDef().getActivityDef(bizProcInfo.getProcStartActDefId());
				TransitionCollection transitionCollection = startActivityDef.getIncomingTransitions();
				StartActivityDef start = wfProcessMgr.getProcessDef().getStartActivity();
				TransitionDef transitionDef = null;
				// Look for the transition that runs from the process start activity into the
				// configured start activity. If there is none, this entry is skipped.
				for (int j = 0; j < transitionCollection.size(); ++j) {
					TransitionDef tmp = transitionCollection.get(j);
					if (((Object) tmp.getFrom()).equals(start)) {
						transitionDef = tmp;
						break;
					}
				}
				if (transitionDef == null) {
					continue;
				}
				// Only condition-type transitions are tested. Any other type matches at once, with
				// no role or org check.
				if (ConditionType.CONDITION.equals(transitionDef.getCondition().getConditionType())) {
					// 获取连接的条件
					ConditionDef conditionDef = transitionDef.getCondition();
					ExpressionCollection expressionCollection = conditionDef.getXpressionList();
					boolean conditionIsEmpty = false;
					ExpressionDef express=null;
					// Only the first expression is evaluated. An empty list or blank expression
					// leaves the script test passing.
					if (expressionCollection == null || expressionCollection.size() == 0)
						conditionIsEmpty = true;
					else{
						express = expressionCollection.get(0);
						if (express == null || StringUtils.isEmpty(express.toString())) {
							conditionIsEmpty = true;
						}
					}
					
					boolean tested = true;
					
					// 进行条件判断
					if( !conditionIsEmpty && express != null) {	
						tested = evalScript( bizObject, express.toString(), wfProcessMgr.getProcessDef());
					}
					if (tested){
						// 进行角色条件的判断
						boolean applierTest = false;
						boolean orgTest = false;
						String roleId = conditionDef.getWfRoleId();
						String applierPropertyName = conditionDef.getWfrAppl();
						// The applier test runs only when both the role id and the property name
						// are set.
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
						
						// Same combination rule as the explicit start condition. Note that a role
						// id with an empty property name skips its test, so that side stays false
						// and still counts as configured.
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
			
			// This is an exact, case-sensitive match against the stored literal as spelled. Any
			// other non-empty text is evaluated as a script.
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
					// A missing include flag counts as "include". "y" also matches because the
					// comparison ignores case.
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
				// Both roles set means both tests must pass. Neither set means pass. With exactly
				// one set, the unset test stays false, so the OR reduces to the configured one;
				// for example, applier true and org unset gives true.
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
		Connection cn = null;
		try {
			BOSUuid boUuid = BOSUuid.read(boID);
			cn = EJBFactory.getConnection(context);
			IObjectValue bizObject = ORMappingDAO.getInstance(boUuid.getType(), context, cn).getValue(new ObjectUuidPK(boUuid));
			return bizObject;
		}
		finally {
			// The connection is released even when the id cannot be read or the load fails.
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
		assert !StringUtils.isEmpty(script);

		final Interpreter interpreter = new Interpreter(context());
		interpreter.setProperyExprOwnerNullIgore(true);

		Object rtnVal = null;
		try {
			Map map = new HashMap();
			if ( processDef != null ) {
				map.putAll(ScriptUtil.getInnerVariables(processDef));
			}
			// Put after the inner variables, so this key overrides any inner variable with the
			// same name. Scripts reach the business object through it.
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
			// intValue() truncates, so 1.7 counts as true while 2 or 0 count as false.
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
		// The matching exit() runs in the finally block, so the profiler stack stays balanced even
		// when the transition throws.
		if(ProfileConfig.getInstance().logWfEngine){ ThreadProfileContext.getInstance().enter(this.getClass().getName(),"trans",null); }
		
		try{
			long beginTime = System.currentTimeMillis();

			if(logger.isDebugEnabled()){
				logger.debug("WfEngine.trans() : procInstId : "+queueEntity.procInstId);
			}

			WfProcess procInst = getProcessInst(queueEntity.procInstId);

			WfActivity fromActInst = getActivityInst(queueEntity.fromActInstId);

			ProcessDef procDef = ((ProcessDef) procInst.getDefinition());
			// The target definition id is trimmed before lookup; a null id fails here with a
			// NullPointerException.
			ActivityDef actDef = procDef.getActivityDef(queueEntity.toActDefId.trim());
			
			if( actDef==null ) throw new WfException("Fatal Error. can not transNext, actDef is null");

			try {				
				// Reset the flag before every transition so that a "true" left by an earlier call
				// cannot make this call swallow an unrelated failure.
				procInst.getProcessContext().putDataFieldValue("$ISSUSPENDACTIVITYBYNOPERSON", "false");
				procInst.transInternal(fromActInst, actDef,queueEntity.toActInstGroup);
			}catch(WfException ex){
				WfException expt = (WfException) ex;
				// A WfException is swallowed only when the transition itself set the flag to
				// "true". Any other failure propagates to the caller.
				if(!"true".equals(procInst.getProcessContext().getDataFieldValue("$ISSUSPENDACTIVITYBYNOPERSON"))) {
					throw expt;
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
		// With no context set, fall back to the internal one on every call.
		if (context == null) {
			return getContextInternal();
		}
		return context;
	}
	
	public Context getClonedContext() {
		try {
			return (Context) ObjectUtils.createCopy(getContextInternal());
		} catch (final Throwable e) {
			// If copying fails, the shared, uncopied context is returned instead, so callers may
			// end up changing it.
			return getContextInternal();
		}
	}
	
	public void setContext(Context ctx) {
	}

}
