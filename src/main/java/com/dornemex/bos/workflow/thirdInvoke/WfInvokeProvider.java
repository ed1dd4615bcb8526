/*
 * Adapts the workflow and multi-approval services to the IWfInvokeProvider interface and
 * identifies itself by a fixed provider name. Approval and manual-decision calls build domain
 * objects through WfInvokeTool and hand them to the approval or enactment service. Jump and back
 * both route through WfUtil.jumpTo and differ only in the suffix added to the comment. The two
 * record queries share one pipeline: validate the bill id, resolve its current process instance,
 * widen it to related instances, collect history instances, and serialize both record lists as
 * JSON. No state is kept between calls; every method works from the passed Context.
 */
package com.dornemex.bos.workflow.thirdInvoke;

import com.alibaba.fastjson.JSON;
import com.dornemex.bos.Context;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.monitor.IWfUtil;
import com.dornemex.bos.workflow.monitor.WfUtil;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;
import com.dornemex.bos.workflow.service.ormrpc.IEnactmentService;
import com.dornemex.eas.base.multiapprove.ManualDecisionInfo;
import com.dornemex.eas.base.multiapprove.MultiApproveFactory;
import com.dornemex.eas.base.multiapprove.MultiApproveInfo;
import com.dornemex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class WfInvokeProvider implements IWfInvokeProvider{
    public WfInvokeProvider(){}

    @Override
    public String getProviderName() {
        return "EAS_BOS_WORKFLOW";
    }

    @Override
    public String approve(Context ctx, ApproveInfo info) throws Exception {
        // Returns the id read from the same approval info after submitting it.
        MultiApproveInfo multiApproveInfo = WfInvokeTool.generateApproveInfo(ctx,info);
        MultiApproveFactory.getLocalInstance(ctx).submit(multiApproveInfo);
        return multiApproveInfo.getId().toString();
    }

    @Override
    public boolean manualDecision(Context ctx, DecisionInfo info) throws Exception {
        ManualDecisionInfo manualDecisionInfo = WfInvokeTool.generateManualDecision(info);
        IEnactmentService enactmentService = EnactmentServiceFactory.createEnactService(ctx);
        // The decision is passed as a one-entry map keyed by its own id, together with the
        // assignment looked up by the caller's assign id.
        Map boMap = new HashMap();
        boMap.put(manualDecisionInfo.getId(),manualDecisionInfo);
        AssignmentInfo assignment = WfEngine.getEngine(ctx).getAssignment(info.getAssignId()).getAssignmentInfo();
        // Package, UI function and action names are fixed, so every decision is submitted as the
        // confirm action of the manual-decision UI; the method returns true whenever no exception
        // is thrown.
        enactmentService.submitAssignment(boMap,info.getUserId(),"com.dornemex.eas.base.multiapprove.client","ManualDecisionUIFunction","ConfirmAction",assignment,null);
        return true;
    }
    @Override
    public void jump(Context ctx, String procInstId, String targetActDefId, String jumpComment) throws Exception {
        IWfUtil wfUtil = new WfUtil(ctx);
        // A blank comment becomes just the marker; otherwise the marker is appended with no
        // separator, e.g. "ok" becomes "okjumpto".
        if(StringUtils.isEmpty(jumpComment)){
            jumpComment = "jumpto";
        } else {
            jumpComment = jumpComment+"jumpto";
        }
        wfUtil.jumpTo(procInstId,targetActDefId,jumpComment);
    }

    @Override
    public void back(Context ctx, String procInstId, String targetActDefId, String backComment) throws Exception {
        IWfUtil wfUtil = new WfUtil(ctx);
        // Same jumpTo call as jump, told apart only by the "kickback" suffix; "redo" becomes
        // "redokickback".
        if(StringUtils.isEmpty(backComment)){
            backComment = "kickback";
        } else {
            backComment = backComment+"kickback";
        }
        wfUtil.jumpTo(procInstId,targetActDefId,backComment);
    }

    @Override
    public String approvalRecord(Context ctx, String billId) throws Exception {
        // A billId that is not a valid BOSUuid is rejected before any lookup.
        if(!BOSUuid.isValid(billId,true)){
            throw new Exception("参数不合法！Id:"+billId);
        }
        String curProcInstId = new WfUtil(ctx).getProcInstId(billId);
        // The single current instance is expanded to a set with its parent and child instances
        // before records are read.
        HashSet<String> curProcInstIdSet = WfInvokeTool.findParentAndChild(ctx,curProcInstId);

        HashSet<String> historyProcInstSet = WfInvokeTool.getHistoryProcSet(ctx,billId,curProcInstIdSet);

        List<ApprovalRecordInfo> curList = WfInvokeTool.getApprovalRecord(ctx,curProcInstIdSet);
        List<ApprovalRecordInfo> historyList = new ArrayList<>();
        // History records are read only when history instances exist; otherwise the "history" key
        // holds the empty list created above.
        if(historyProcInstSet.size()>0){
            historyList = WfInvokeTool.getApprovalRecord(ctx,historyProcInstSet);
        }
        Map<String, List<ApprovalRecordInfo>> map = new HashMap<>();
        map.put("current",curList);
        map.put("history",historyList);
        return JSON.toJSONString(map);
    }

    @Override
    public String operationRecord(Context ctx, String billId) throws Exception {
        if(!BOSUuid.isValid(billId,true)){
            throw new Exception("参数不合法！Id:"+billId);
        }
        String curProcInstId = new WfUtil(ctx).getProcInstId(billId);
        HashSet<String>  curProcInstIdSet = WfInvokeTool.findParentAndChild(ctx,curProcInstId);
       HashSet<String> historyProcInstSet = WfInvokeTool.getHistoryProcSet(ctx,billId,curProcInstIdSet);
        // Mirrors approvalRecord step for step, returning operation records under the same
        // "current" and "history" keys.
        List<OperationRecordInfo> curList = WfInvokeTool.getOperationRecord(ctx,curProcInstIdSet);
        List<OperationRecordInfo> historyList = new ArrayList<>();
        if(historyProcInstSet.size()>0){
            historyList = WfInvokeTool.getOperationRecord(ctx,historyProcInstSet);
        }
        Map<String, List<OperationRecordInfo>> map = new HashMap<>();
        map.put("current",curList);
        map.put("history",historyList);
        return JSON.toJSONString(map);
    }
}
