/*
 * Every query runs through rows, which binds all arguments as VARCHAR and returns maps whose keys
 * are read in lower case. findParentAndChild and getHistoryProcSet build sets of instance ids, and
 * getApprovalRecord and getOperationRecord query those sets with one placeholder per id from in.
 * The two generate methods only build objects for the engine; nothing is saved here. The class
 * holds no state, and all its methods are static.
 */
package com.dornemex.bos.workflow.thirdInvoke;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.eas.base.multiapprove.ApproveResult;
import com.dornemex.eas.base.multiapprove.InputType;
import com.dornemex.eas.base.multiapprove.ManualDecisionInfo;
import com.dornemex.eas.base.multiapprove.MultiApproveInfo;
import com.dornemex.eas.base.multiapprove.MultiApproveStatusEnum;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.base.permission.UserInfo;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The helpers of the third-party entry: the process family of an instance, a bill's earlier
 * instances, the approval records (tasks of T_WFR_ASSIGN/T_WFR_ASSIGNHST with their opinions in
 * T_BAS_MULTIAPPROVE) and operation records (T_WFR_OPTION) of a set of instances, and the
 * approval and manual decision objects a third party submits.
 */
public class WfInvokeTool {
    /**
     * SimpleDateFormat is not thread-safe, so format builds a new one from this pattern on each
     * call.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The instance, its parent chain and all its child instances (none for a null id). */
    public static HashSet<String> findParentAndChild(Context ctx, String procInstId) throws BOSException {
        HashSet<String> result = new HashSet<String>();
        // A null id gives an empty set rather than a set holding null.
        if (procInstId == null) {
            return result;
        }
        result.add(procInstId);
        String id = procInstId;
        // Walks up one parent per query and stops when the row is missing or its parent is null.
        while (id != null) {
            List rows = rows(ctx, "select FPARENTPROCINSTID from T_WFR_PROCINST where FPROCINSTID = ?", id);
            id = rows.isEmpty() ? null : (String) ((Map) rows.get(0)).get("fparentprocinstid");
            // An add that fails means a cycle, and the walk stops. If A's parent is B and B's
            // parent is A, B is added, A is then found already present, and the loop breaks
            // instead of spinning.
            if (id != null && !result.add(id)) {
                break;
            }
        }
        // Breadth-first walk down from the starting instance; it reaches only that instance's
        // descendants, not the siblings of its ancestors.
        Deque<String> todo = new ArrayDeque<String>();
        todo.add(procInstId);
        while (!todo.isEmpty()) {
            for (Object row : rows(ctx, "select FPROCINSTID from T_WFR_PROCINST where FPARENTPROCINSTID = ?", todo.poll())) {
                String child = (String) ((Map) row).get("fprocinstid");
                // Only ids not yet in the result are queued, so an instance reached twice, or an
                // ancestor listed as a child, is never walked again.
                if (result.add(child)) {
                    todo.add(child);
                }
            }
        }
        return result;
    }

    /** The bill's other process instances (with their parents and children) not in the current set. */
    public static HashSet<String> getHistoryProcSet(Context ctx, String billId, HashSet<String> curProcInstIdSet)
            throws BOSException {
        HashSet<String> result = new HashSet<String>();
        for (Object row : rows(ctx, "select distinct FPROCINSTID from T_WFR_PROCINSTBIZOBJ where FBIZOBJID = ?", billId)) {
            String id = (String) ((Map) row).get("fprocinstid");
            // Current instances are skipped; each other instance costs a full findParentAndChild
            // walk.
            if (!curProcInstIdSet.contains(id)) {
                result.addAll(findParentAndChild(ctx, id));
            }
        }
        // A historical family can share members with the current set (a common parent, say), so
        // those are removed at the end.
        result.removeAll(curProcInstIdSet);
        return result;
    }

    /** The approvals given on the tasks of the instances, oldest first. */
    public static List<ApprovalRecordInfo> getApprovalRecord(Context ctx, HashSet<String> procInstIdSet)
            throws BOSException, WfException {
        List<ApprovalRecordInfo> list = new ArrayList<ApprovalRecordInfo>();
        // An empty set returns at once, since in would give "()", which is not valid SQL.
        if (procInstIdSet.isEmpty()) {
            return list;
        }
        WfEngine engine = WfEngine.getEngine(ctx);
        // The union merges open and finished tasks; the left join on the user keeps records whose
        // creator has no user row, with a null name. The placeholders from in match
        // procInstIdSet.toArray in count.
        List rows = rows(ctx, "select m.FID, m.FOPINION_L1, m.FOPINION_L2, m.FOPINION_L3, m.FISPASS, m.FHANDLERCONTENT,"
                + " m.FCREATETIME, a.FASSIGNID, a.FPROCINSTID, a.FACTDEFID, a.FPROCDEFHASHVALUE, u.FNAME as FUSERNAME"
                + " from T_BAS_MULTIAPPROVE m inner join (select FASSIGNID, FPROCINSTID, FACTDEFID, FPROCDEFHASHVALUE"
                + " from T_WFR_ASSIGN union select FASSIGNID, FPROCINSTID, FACTDEFID, FPROCDEFHASHVALUE from T_WFR_ASSIGNHST)"
                + " a on a.FASSIGNID = m.FASSIGNMENT left join T_PM_USER u on u.FID = m.FCREATOR where a.FPROCINSTID in "
                + in(procInstIdSet) + " order by m.FCREATETIME", procInstIdSet.toArray());
        for (Object o : rows) {
            Map row = (Map) o;
            ApprovalRecordInfo info = new ApprovalRecordInfo();
            info.setId((String) row.get("fid"));
            info.setProcInstId((String) row.get("fprocinstid"));
            info.setAssignId((String) row.get("fassignid"));
            // The activity name is looked up through the engine for each row, in the context's
            // locale.
            info.setActivityNode(engine.getProcessDef((String) row.get("fprocdefhashvalue"))
                    .getActivityDef((String) row.get("factdefid")).getName(ctx.getLocale()));
            info.setApprover((String) row.get("fusername"));
            info.setApproveTime(format((Date) row.get("fcreatetime")));
            // The column is chosen by language: new Locale("L2") has language "l2", giving
            // "fopinion_l2". Only l1 to l3 are selected, so any other language gives a null
            // opinion.
            info.setApproveOpinion((String) row.get("fopinion_" + lang(ctx)));
            // parseBoolean gives true only for "true" in any case; null or any other text counts
            // as not passed.
            info.setPass(Boolean.parseBoolean((String) row.get("fispass")));
            info.setApproveResult(info.isPass() ? "Approve" : "Reject");
            info.setApproveDecisionItem((String) row.get("fhandlercontent"));
            list.add(info);
        }
        return list;
    }

    /** The operations recorded on the instances, oldest first. */
    public static List<OperationRecordInfo> getOperationRecord(Context ctx, HashSet<String> procInstIdSet)
            throws BOSException {
        List<OperationRecordInfo> list = new ArrayList<OperationRecordInfo>();
        if (procInstIdSet.isEmpty()) {
            return list;
        }
        List rows = rows(ctx, "select o.FPROCINSTID, o.FTYPE, o.FRESULT, o.FOPTION, o.FOPTION_L1, o.FOPTION_L2, o.FOPTION_L3,"
                + " o.FCREATETIME, u.FNAME as FUSERNAME from T_WFR_OPTION o left join T_PM_USER u on u.FID = o.FPERSONID"
                + " where o.FPROCINSTID in "
                + in(procInstIdSet) + " order by o.FCREATETIME", procInstIdSet.toArray());
        for (Object o : rows) {
            Map row = (Map) o;
            OperationRecordInfo info = new OperationRecordInfo();
            info.setProcInstId((String) row.get("fprocinstid"));
            info.setOperationType((String) row.get("ftype"));
            info.setOperator((String) row.get("fusername"));
            info.setOperationTime(format((Date) row.get("fcreatetime")));
            info.setResult((String) row.get("fresult"));
            String opinion = (String) row.get("foption_" + lang(ctx));
            // When the localized option is null, the plain FOPTION is used; a row with only
            // FOPTION "ok" gets "ok".
            info.setOpinion(opinion != null ? opinion : (String) row.get("foption"));
            list.add(info);
        }
        return list;
    }

    /** The approval record of a task as the approver submits it (input type OTHER). */
    public static MultiApproveInfo generateApproveInfo(Context ctx, ApproveInfo approveInfo) throws Exception {
        // The bill is the first of the comma-separated business object ids: "a,b" gives "a", and
        // an id without a comma is used whole.
        String billId = WfEngine.getEngine(ctx).getAssignment(approveInfo.getAssignId()).getMeta()
                .getBizObjectIds().split(",")[0];
        MultiApproveInfo info = new MultiApproveInfo();
        info.setAssignment(approveInfo.getAssignId());
        info.setBillId(BOSUuid.read(billId));
        info.setExtendedProperty("businuessObjectId", billId);
        info.setExtendedProperty("assignmentID", approveInfo.getAssignId());
        info.setIsMailNotifyNext(false);
        info.setIsMobelNotifyNext(false);
        // The same opinion is stored under L1, L2 and L3, so it reads the same in each language.
        info.setOpinion(approveInfo.getOpinion(), new Locale("L1"));
        info.setOpinion(approveInfo.getOpinion(), new Locale("L2"));
        info.setOpinion(approveInfo.getOpinion(), new Locale("L3"));
        info.setIsPass(approveInfo.isPass() ? ApproveResult.PASS : ApproveResult.NOT_PASS);
        info.setHandlerOpinion(approveInfo.getHandlerOpinion());
        info.setHandlerContent(approveInfo.getHandlerContent());
        info.setStatus(MultiApproveStatusEnum.SUBMIT);
        // The approver loaded by userId is both creator and last updater.
        UserInfo user = UserFactory.getLocalInstance(ctx).getUserInfo(new ObjectUuidPK(approveInfo.getUserId()));
        info.setCreator(user);
        info.setLastUpdateUser(user);
        info.setInputType(InputType.OTHER);
        return info;
    }

    /** The manual decision object (with a new id) handed to the engine as the task's business object. */
    public static ManualDecisionInfo generateManualDecision(DecisionInfo decisionInfo) {
        ManualDecisionInfo info = new ManualDecisionInfo();
        // The new id is made from the decision's own BOS type.
        info.setId(BOSUuid.create(info.getBOSType()));
        info.setAssignment(decisionInfo.getAssignId());
        info.setDecision(decisionInfo.getDecision());
        info.setOpinion(decisionInfo.getOpinion());
        return info;
    }

    private static String lang(Context ctx) {
        // Locale already keeps its language in lower case; the result is the column suffix used
        // above.
        return ctx.getLocale().getLanguage().toLowerCase();
    }

    private static String format(Date time) {
        // A null time stays null; formatting uses the JVM's default time zone.
        return time == null ? null : new SimpleDateFormat(TIME_FORMAT).format(time);
    }

    private static String in(Collection<String> ids) {
        StringBuilder marks = new StringBuilder("(");
        // One "?" per id: three ids give "(?, ?, ?)". Only the size counts, so the bound array
        // must have the same length.
        for (int i = 0; i < ids.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return marks.append(')').toString();
    }

    private static List rows(Context ctx, String sql, Object... args) throws BOSException {
        int[] types = new int[args.length];
        // Every argument is bound as VARCHAR, whatever its Java type.
        Arrays.fill(types, Types.VARCHAR);
        return SQL.executeQuery(ctx, sql, types, args);
    }
}
