package com.dornemex.bos.workflow.service;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.SubmitAssignResult;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.BizProcInfo;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.service.ormrpc.IEnactmentService;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's enactment service proxy: the multi-approve decisions of a task are
 * read from T_WFR_ASSIGNDECISION (none: null); a submit is handed on to the engine of the context.
 */
public class EnactmentServiceProxy implements IEnactmentService {
    private final Context ctx;

    public EnactmentServiceProxy(Context ctx) {
        this.ctx = ctx;
    }

    public String getMultiApproveDecision(String assignmentId) throws WfException {
        try {
            List rows = SQL.executeQuery(ctx, "select FDECISION from T_WFR_ASSIGNDECISION where FASSIGNID = ?",
                    new int[] { Types.VARCHAR }, new Object[] { assignmentId });
            return rows.isEmpty() ? null : (String) ((Map) rows.get(0)).get("fdecision");
        } catch (BOSException e) {
            throw new WfException(e);
        }
    }

    public SubmitAssignResult submitAssignment(Map boMap, String userId, String packageName, String functionName,
            String actionName, AssignmentInfo assignmentInfo, BizProcInfo bizProcInfo) throws WfException {
        return WfEngine.getEngine(ctx).submitAssignment(boMap, userId, packageName, functionName, actionName,
                assignmentInfo, bizProcInfo);
    }
}
