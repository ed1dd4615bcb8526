package com.dornemex.bos.workflow.enactment;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.sql.util.StringUtil;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.SubmitAssignResult;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ActualParameterCollection;
import com.dornemex.bos.workflow.define.ActualParameterDef;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.AssignmentEvent;
import com.dornemex.bos.workflow.define.BasicType;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.define.FormalParameterCollection;
import com.dornemex.bos.workflow.define.FormalParameterDef;
import com.dornemex.bos.workflow.define.FormalParameterMode;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.extended.ApproveActivityDef;
import com.dornemex.bos.workflow.define.extended.ManualDecisionActivityDef;
import com.dornemex.bos.workflow.engine.core.thread.WfAssignExecutor;
import com.dornemex.bos.workflow.exception.BizObjectNotFoundException;
import com.dornemex.bos.workflow.metas.ProcessInstEventEnum;
import com.dornemex.bos.workflow.metas.WfAssignmentState;
import com.dornemex.bos.workflow.util.ScriptUtil;
import com.dornemex.bos.workflow.util.WorkflowUtils;
import com.dornemex.eas.base.multiapprove.MultiApproveInfo;
import com.dornemex.eas.base.param.util.ParamManager;
import com.dornemex.util.StringUtils;
import com.dornemex.util.enums.EnumUtils;
import com.dornemex.util.profile.ProfileConfig;
import com.dornemex.util.profile.ThreadProfileContext;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 流程引擎.
 */
public final class WfEngine {
	protected static final Logger logger = Logger.getLogger(WfEngine.class);

	private Context context;

	/**
	 * 执行工作项。
	 */
	public SubmitAssignResult executeAssignment(Map boMap,
			AssignmentInfo assignmentInfo) throws WfException {
		try {
			// When enqueue returns false, the assignment runs synchronously on this thread. When
			// it is queued, this method still reports success before the work has run.
			if (!WfAssignExecutor.enqueue(context(), boMap, assignmentInfo)) {
				this.innerExecuteAssignment(boMap, assignmentInfo);
			}
			return new SubmitAssignResult(true, null);
		} catch (WfException e) {
			// Only WfException fires OnAssignmentFailed, and it is rethrown afterwards. Other
			// exceptions propagate without the event.
			WfAssignment assignment = getAssignment(assignmentInfo
					.getAssignmentId());
			eventService().raiseAssignmentEvent(
					AssignmentEvent.OnAssignmentFailed, assignment, null);
			throw e;
		}
	}

	/**
	 * Runs the assignment directly without the queue. Unlike the public executeAssignment, a
	 * failure here raises no OnAssignmentFailed event.
	 */
	public void innerExecuteAssignment(Map boMap,
			AssignmentInfo assignmentInfo) throws WfException {
		executeAssignment(boMap, getAssignment(assignmentInfo
				.getAssignmentId()));

	}

	private SubmitAssignResult executeAssignment(Map boMap,
			WfAssignment assignment) throws WfException {

		// Counted before any work, so failed executions are included.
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
				// The assignment is already complete here, so a failure setting variables is only
				// logged and does not undo it.
				getValueToOutput(actDef, assignmentInfo);
			} catch (Throwable e) {
				logger.warn("error when set process variable", e);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("comlete assignment cost : "
						+ (System.currentTimeMillis() - time) + "ms");
				time = System.currentTimeMillis();
			}

			SubmitAssignResult rtnVal = new SubmitAssignResult(true, null);
			return rtnVal;

		} finally {

			// Closes the profile scope opened above; both are guarded by the same flag so they
			// stay paired.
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
		long time = System.currentTimeMillis();
		AssignmentInfo assignmentInfo = assignment.getMeta();

		WfProcess proc = this.getProcessInst(assignmentInfo.getProcInstId());
		ProcessContext proCtx = proc.getProcessContext();
		// Records which assignment was processed last; it is persisted by storeToDb further down.
		proCtx.putDataFieldValue("$LAST_PROCESSED_ASSIGN$", assignmentInfo
				.getAssignmentId());
		ExtendedAttributeDef ead = assignment
				.getActivity().getProcess().getDefinition()
				.getExtendedAttributes().get("autoMergeApprove");
		if (ead != null && "true".equals(ead.getValue())) {

			ActivityDef actDef = assignment.getActivity().getDefinition();
			// Starts as true. Each branch below can only clear it, so a failed parameter lookup
			// leaves the bill counted as changed.
			boolean billIsChanged = true;
			try {
				String value = ParamManager.getParamValue(getContextInternal(),
						null, "IS_AUTOAPPROVEFORIMAGE");
				// Image-type bills (functions named WsscCommonFunction or ImageSysBaseFunction)
				// are not treated as changed when IS_AUTOAPPROVEFORIMAGE is "true".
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
				// For approve activities, a missing, blank, VIEW or FINDVIEW customUIStatus means
				// the form was read-only, so the bill is not changed.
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
				// These three variables are written together, so the update time, assignment and
				// person always describe the same change.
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
			// This is independent of autoMergeApprove. The flag is cleared after use so a
			// kick-back moves the time only once, and the last updating assignment is reset to
			// null.
			proCtx.putDataFieldValue("$billLastUpdatedTime", new Date());
			proCtx.putDataFieldValue("$billLastUpdatedAssignId", null);
			proCtx.putDataFieldValue("$isKickBack", null);
		}
		// One store covers $LAST_PROCESSED_ASSIGN$, the auto-merge variables and the kick-back
		// reset together.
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
		// By this point the context has already been stored. A non-manpower activity aborts here
		// with the flags above already persisted.
		if (!(actDef instanceof ManpowerActivityDef)) {
			throw new WfException("Fatal Error.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("calcAssignOutput (3) getAssib() cost:"
					+ (System.currentTimeMillis() - time));
			time = System.currentTimeMillis();
		}
		ManpowerActivityDef manpowerActDef = (ManpowerActivityDef) actDef;
		String aplctnId = assignmentInfo.getApplicationDefId();
		ApplicationDef appDef = procDef.getApplicationDef(aplctnId);
		Map paramDefMap = new HashMap();
		Map paramValueMap = new HashMap();
		FormalParameterCollection formalParms = appDef.getFormalParameters();
		ActualParameterCollection actualParamCol = manpowerActDef
				.getActualParameters(); // 实参集
		Map boIdOrgIdMap = new HashMap();
		// Starts as a copy of boMap. processAssignmentOutput later sets each id's string form to
		// its org id, so string keys are overwritten and other key types stay alongside.
		boIdOrgIdMap.putAll(boMap);
		if (actualParamCol != null && actualParamCol.size() > 0) {
			boolean hasOutParam = false;
			FormalParameterDef bizObjParamDef = null;
			// Only OUT and INOUT parameters with a non-empty boId are collected. If several are
			// BIZOBJ, the last one wins as bizObjParamDef.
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
				try {
					// A missing business object is logged on the process and leaves paramValueMap
					// null. Scalar outputs are then skipped, but the BIZOBJ branch below still
					// runs.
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
				// An empty map still passes this check. Each collected output field is then
				// written as null with a warning.
				if (paramValueMap != null) {
					if (activity.enableCountersign()) {
						processCountersignOutput(paramDefMap, paramValueMap,
								actualParamCol, assignment, boMap, boIdOrgIdMap);
					} else {
						processAssignmentOutput(paramDefMap, paramValueMap,
								actualParamCol, procInst, boMap, boIdOrgIdMap);
					}
				}

				// Takes the first boMap id whose BOS type equals the parameter's boId. The field
				// itself is set to null and the id goes under "$<name> .bizId$", with the space
				// kept.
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
							objectType = BOSUuid.getBOSObjectType(bizId, true)
									.toString();
						} catch (Exception e) {
							// 无法解析类型的ID忽略
							objectType = null;
						}
						if (objectType != null) {
							if (objectType.equals(bizObjParamDef.getBoId())) {
								// A formal index past the actual parameter list is logged and
								// skipped rather than failing the assignment.
								if (bizObjParamDef.getIndex() >= actualParamCol
										.size()) {
									logger
											.error("流程定义复制节点问题造成下标越界，运行期兼容该问题");
									continue;
								} else {
									ActualParameterDef actualParam = actualParamCol
											.get(bizObjParamDef.getIndex());
									// With an expression, the data field named by the actual
									// parameter is used. Otherwise the formal parameter's own name
									// is used.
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
			// A BOID or PK field cannot hold a MultiApproveInfo, so that output is dropped instead
			// of being written.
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
		// Stored once after all outputs are put, then the business objects are held with their org
		// ids.
		procInst.getProcessContext().storeToDb();

		Object orgMap = procInst.getProcessContext().getDataFieldValue(
				RuntimeSystemVariable.ORGMAP.getValue());

		Iterator it = boMap.keySet().iterator();
		while (it.hasNext()) {
			Object boId = it.next();
			// Without a non-empty ORGMAP every id gets "". With one, an id missing from it gets
			// null.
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
		WfActivity activity = assignment.getActInst();
		WfProcess procInst = activity.container();
		WfAssignment[] assignments = activity
				.getAssignmentsInState(WfAssignmentState.COMPLETED);
		double percent = activity.signByPercent();
		int[] passCounts = computeApproveResultCount(assignment);
		// With percent <= 0, the first completion always writes output. Later ones write only when
		// computeApproveResult is true.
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
		// parseBoolean yields true only for "true", ignoring case. A null isPass counts as a
		// rejection.
		boolean isPass = Boolean.parseBoolean(ov.getString("isPass"));
		if (!isPass) {
			// A rejection is written only while passCounts[1] is zero.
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

		int personCount = getAssignmentPersonCount(assignment.getActInst());
		// The current assignment is not yet counted in passCounts, hence the +1. Example: 2
		// earlier passes out of 5 people with percent 0.6 gives 3/5 = 0.6, which passes. A
		// personCount of zero makes the ratio Infinity, so the check passes.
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

}
