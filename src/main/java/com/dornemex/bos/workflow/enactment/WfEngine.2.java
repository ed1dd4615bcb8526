package com.dornemex.bos.workflow.enactment;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.metadata.function.FunctionObjectInfo;
import com.dornemex.bos.sql.util.StringUtil;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.BizProcInfo;
import com.dornemex.bos.workflow.biz.FunctionHelper;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.define.AssignmentEvent;
import com.dornemex.bos.workflow.enactment.trace.WfLogger;
import com.dornemex.bos.workflow.engine.core.ThreadCache;
import com.dornemex.bos.workflow.exception.TransactionRollbackException;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.ProcessInstEventEnum;
import com.dornemex.bos.workflow.metas.WfEngineEventEnum;
import com.dornemex.bos.workflow.metas.WorkflowLogItem;
import com.dornemex.bos.workflow.participant.PerformerType;
import com.dornemex.bos.workflow.participant.Person;
import com.dornemex.bos.workflow.util.WorkflowLogUtil;
import com.dornemex.util.StringUtils;
import com.dornemex.util.profile.ProfileConfig;
import com.dornemex.util.profile.ThreadProfileContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class WfEngine{

	protected final static Logger logger =Logger.getLogger(WfEngine.class); 
	private com.dornemex.bos.Context context;
	private WfLogger wfLogger;
	/**
	 * Builds the message shown when a process cannot start for the event's function and operation.
	 * The function alias falls back to the raw function name only when null; the operation alias
	 * falls back when null or empty. The raw "funcName : operationName" pair is always appended
	 * after it.
	 */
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

	/**
	 * Runs acceptEvent and turns any failure into a logged WfException. When the event has a
	 * non-empty assignment id, the error is recorded against that assignment's process instance.
	 * Otherwise it goes to the engine log as a creation failure.
	 */
	public void acceptEventSupport(WfBizEvent event) throws WfException {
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
					wfLogger.addWfProcessInstLog(LogTypeEnum.ERROR,ProcessInstEventEnum.COMMON, assignment.getMeta().getProcInstId(),buffer.toString());
					eventService().raiseAssignmentEvent(AssignmentEvent.OnAssignmentFailed, assignment, null);
				} catch (Throwable t1) {
					logger.warn(t1.getMessage(), t1);
				}
			} else {
				wfLogger.addWfEngineLog(LogTypeEnum.ERROR,WfEngineEventEnum.ACCEPTEVENT, new StringBuilder("create process inst error, boId:").append(event.getBoId()).toString(),  new StringBuilder("create process inst error, boId:").append(event.getBoId()).toString() ,t);
			}
			// WfException passes through unchanged; any other throwable is wrapped once.
			if (t instanceof WfException)
				throw (WfException) t;
			throw new WfException(t);
		}

	}

	public void acceptEvent(WfBizEvent event)
            throws WfException {
		// enter and exit are paired through the finally block so the profile stack stays balanced
		// when acceptCreateProcessInstEvent or acceptAssignmentEvent throws.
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

	/**
	 * Starts a process instance for a business object when no assignment exists. Each refusal (no
	 * person, no definition, unmatched condition, duplicate open instance) only logs and returns.
	 * When extend property CTRL_SHIFT_ALT is "true", each refusal instead throws a
	 * RuntimeException carrying the same reason.
	 */
	private void acceptCreateProcessInstEvent(WfBizEvent event) throws WfException {

		Map boMap = new HashMap(1);
		// boMap stays empty for a null or empty bo id, but BOSUuid.read below still receives that
		// id.
		if (event.getBoId() != null && event.getBoId().length() > 0)
			boMap.put(event.getBoId(), event.getBoId());
		BOSUuid boid = BOSUuid.read(event.getBoId());
		String bosType = boid.getType().toString();
		
		String fullFuncName = event.getFuncName();
		// fullFuncName is split at its last dot, so "a.b.Func" gives functionName "Func" and
		// packageName "a.b". A name without a dot makes the packageName substring throw
		// StringIndexOutOfBoundsException.
		String functionName = fullFuncName.substring(fullFuncName
				.lastIndexOf(".") + 1, fullFuncName.length());
		String packageName = fullFuncName.substring(0, fullFuncName
				.lastIndexOf("."));
		String actionName = event.getOperationName();
		String personId = null;
		// An sp_PersonId extend property takes precedence over the event's user id. A null or
		// empty value falls back to the user id.
		personId = (String) event.getExtendProperty("sp_PersonId");
		if( StringUtil.isEmpty(personId))
			personId = event.getUserId();
		Person person = getPariticipantProvider().getPersonByUserId(context(), personId);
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
			// Failure to write the workflow log is swallowed so the refusal still ends in a plain
			// return.
			try {
				wfLogger.addWfEngineLog(LogTypeEnum.WARN,WfEngineEventEnum.CREATE, "", str);
            } catch (Throwable t) {
				logger.error("wflog error.", t);
			}
			return;
		}
		BizProcInfo matchedBizPorcInfo = null;

		BizProcInfo bizProcInfoArray[] = null;
		
		// A person with a user id but no employee id is matched as USER. Everyone else is matched
		// as EMPLOYEE, and only on that path is the bo id placed in ThreadCache under OBJECT_ID
		// before findProcDef runs.
		if(person.getUserId()!=null&&person.getEmployeeId()==null) {
		    bizProcInfoArray = getBizProcFinder().findProcDef( person, PerformerType.USER,functionName,packageName,actionName );
		} else {
			ThreadCache.put("OBJECT_ID",event.getBoId());
		    bizProcInfoArray = getBizProcFinder().findProcDef( person, PerformerType.EMPLOYEE,functionName,packageName,actionName );
		}

		if ((bizProcInfoArray == null) || (bizProcInfoArray.length == 0)) {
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
		// A null result means candidate definitions exist for this person but none accepts this
		// business object.
		matchedBizPorcInfo=findMatchedBizProcInfo(event.getBoId(),bizProcInfoArray);

		if (matchedBizPorcInfo != null) {
	
			ProcessInstInfo infos[] = getProcessInstanceByHoldedObjectId(event
					.getBoId());
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					// Only an instance of the same definition whose state starts with "open."
					// blocks a new start. Closed instances and other definitions do not.
					if (matchedBizPorcInfo.getProcDefId().equals(infos[i].getProcDefId()) && infos[i].getState().startsWith("open.")) {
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
							wfLogger.addWfEngineLog(LogTypeEnum.WARN,WfEngineEventEnum.CREATE, matchedBizPorcInfo.getProcDefId(), false);
                        } catch (Throwable t) {
							logger.error("wflog error.", t);
						}
						return;
					}
				}

			}
			try {
				// The counter is raised before createProcInst, so failed creations are counted
				// too.
				WfRuntimeStat.incAssignCount();
				WfProcess process = createProcInst(event.getId(), event
						.getUserId(), matchedBizPorcInfo.getProcDefId(),
						matchedBizPorcInfo.getProcStartActDefId(), boMap, event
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
							// The log entry is begun and ended at once; it exists only to record
							// the nextActs payload against the new instance.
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
					// The flag is stored on the event before sending, so at most one error message
					// goes out per event, even if sending fails. Any failure while sending is
					// ignored so that t is the exception rethrown.
					if(!"true".equals(event.getExtendProperty("$HAS_SENT_ERROR_MSG$"))) {
						event.putExtendProperty("$HAS_SENT_ERROR_MSG$", "true");
						String procDefId = matchedBizPorcInfo.getProcDefId();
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
												matchedBizPorcInfo.getProcDefId())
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
}
