package com.dornemex.eas.base.multiapprove;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;
import com.dornemex.host.EntityTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's approval service: submit records the approval (opinion, result,
 * handler opinion, input type ...) in T_BAS_MULTIAPPROVE, giving it an id, and submits its task
 * to the engine as the approver (the context's caller), with the task's bills and the approval.
 */
public final class MultiApproveFactory {
    private static final EntityTable<MultiApproveInfo> TABLE =
            new EntityTable<MultiApproveInfo>("T_BAS_MULTIAPPROVE", MultiApproveInfo.class);

    private MultiApproveFactory() {
    }

    public static IMultiApprove getLocalInstance(final Context ctx) throws BOSException {
        return new IMultiApprove() {
            public IObjectPK submit(MultiApproveInfo info) throws BOSException {
                IObjectPK pk = TABLE.addnew(ctx, info);
                AssignmentInfo task = WfEngine.getEngine(ctx).getAssignment(info.getAssignment()).getAssignmentInfo();
                Map boMap = new HashMap();
                for (String billId : task.getBizObjectIds().split(",")) {
                    boMap.put(billId, billId);
                }
                boMap.put(pk.toString(), info);
                if (!EnactmentServiceFactory.createEnactService(ctx).submitAssignment(boMap, ctx.getCaller().toString(),
                        task.getString("bizPackage"), task.getString("bizFunction"), task.getString("bizOperation"), task,
                        null).isSuccess()) {
                    throw new BOSException("task " + task.getAssignmentId() + " was not submitted");
                }
                return pk;
            }
        };
    }
}
