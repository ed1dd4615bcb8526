package com.dornemex.bos.workflow.monitor;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.enactment.WfEngine;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's workflow monitor service of a context: the bill's newest process
 * instance (T_WFR_PROCINSTBIZOBJ with T_WFR_PROCINST), the attachment permission mode of a task's
 * approval activity (its extended attribute "permissionMode", "" when not set).
 */
public class WfUtil implements IWfUtil {
    private final Context ctx;

    public WfUtil(Context ctx) {
        this.ctx = ctx;
    }

    public String getProcInstId(String billId) throws BOSException {
        List rows = SQL.executeQuery(ctx, "select p.FPROCINSTID from T_WFR_PROCINST p inner join T_WFR_PROCINSTBIZOBJ b"
                + " on b.FPROCINSTID = p.FPROCINSTID where b.FBIZOBJID = ? order by p.FCREATEDTIME desc",
                new int[] { Types.VARCHAR }, new Object[] { billId });
        return rows.isEmpty() ? null : (String) ((Map) rows.get(0)).get("fprocinstid");
    }

    public String getApproveActPermissionMode(String assignId) throws WfException {
        ExtendedAttributeDef mode = WfEngine.getEngine(ctx).getAssignment(assignId).getActivity().getDefinition()
                .getActivityHeader().getExtendedAttributes().get("permissionMode");
        return mode == null ? "" : mode.getValue();
    }
}
