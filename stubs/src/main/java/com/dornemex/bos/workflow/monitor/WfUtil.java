package com.dornemex.bos.workflow.monitor;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.enactment.BufferedAssignmentChecker;
import com.dornemex.bos.workflow.enactment.WfAssignment;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.enactment.WfProcess;
import com.dornemex.bos.workflow.enactment.queue.impl.WfTransQueueEntry;
import com.dornemex.bos.workflow.metas.OptionFactory;
import com.dornemex.bos.workflow.metas.OptionInfo;
import com.dornemex.bos.workflow.metas.OptionType;
import com.dornemex.bos.workflow.metas.WfAssignmentState;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host's workflow monitor service of a context: the bill's newest process
 * instance (T_WFR_PROCINSTBIZOBJ with T_WFR_PROCINST), the attachment permission mode of a task's
 * approval activity (its extended attribute "permissionMode", "" when not set), and jumpTo: the
 * open tasks of the process's open activities are cancelled and the activities aborted, the
 * process enters the target activity through the engine's transition, and the move is recorded
 * in T_WFR_OPTION (type kickback when the comment ends with "kickback", else jumpto; the comment
 * as opinion; the caller; the target activity's name as result).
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

    public void jumpTo(String procInstId, String targetActDefId, String comment) throws WfException, BOSException {
        WfEngine engine = WfEngine.getEngine(ctx);
        List open = engine.getOpenedActivityByProcInstId(procInstId);
        if (open.isEmpty()) {
            throw new WfException("process " + procInstId + " has no open activity");
        }
        try {
            for (Object actInstId : open) {
                for (WfAssignment task : engine.getActivityInst((String) actInstId).assignments()) {
                    WfAssignmentState s = task.state();
                    if (WfAssignmentState.ASSIGNED.equals(s) || WfAssignmentState.ACCEPTED.equals(s)
                            || WfAssignmentState.PROCESSING.equals(s)) {
                        engine.getStoreManager().update("update T_WFR_ASSIGN set FSTATE = ? where FASSIGNID = ?",
                                Integer.valueOf(WfAssignmentState.CANCELED.getValue()), task.getId());
                        BufferedAssignmentChecker.forget(task);
                    }
                }
                engine.getStoreManager().update("update T_WFR_ACTINST set FSTATE = 'closed.aborted' where FACTINSTID = ?",
                        actInstId);
            }
        } catch (SQLException e) {
            throw new WfException(e);
        }
        WfTransQueueEntry entry = new WfTransQueueEntry();
        entry.procInstId = procInstId;
        entry.fromActInstId = (String) open.get(0);
        entry.toActDefId = targetActDefId;
        engine.trans(entry);

        WfProcess process = engine.getProcessInst(procInstId);
        OptionInfo option = new OptionInfo();
        for (String lang : new String[] { "L1", "L2", "L3" }) {
            option.setOption(comment, new Locale(lang));
        }
        option.setBillID(BOSUuid.read(process.getBizObjIds()[0].toString()));
        option.setProcinstID(BOSUuid.read(procInstId));
        option.setType(comment.endsWith("kickback") ? OptionType.kickback : OptionType.jumpto);
        option.setPersonID(ctx.getCaller() == null ? null : BOSUuid.read(ctx.getCaller().toString()));
        option.setResult(process.getDefinition().getActivityDef(targetActDefId).getName(ctx.getLocale()));
        option.setCreateTime(new Timestamp(System.currentTimeMillis()));
        OptionFactory.getLocalInstance(ctx).addnew(option);
    }
}
