package com.dornemex.eas.base.multiapprove;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.IBOSObject;
import com.dornemex.bos.service.job.util.SQL;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's approval business object (type 63D30103): whether the approver of a
 * task asked, with the approval recorded in T_BAS_MULTIAPPROVE, to notify the next approver by
 * mail (FISMAILNOTIFYNEXT) or SMS (FISMOBELNOTIFYNEXT).
 */
public class MultiApprove implements IBOSObject {
    private final Context ctx;

    public MultiApprove(Context ctx) {
        this.ctx = ctx;
    }

    public boolean isMailNotifyNext(String assignmentId) throws BOSException {
        return flag("FISMAILNOTIFYNEXT", assignmentId);
    }

    public boolean isMobelNotifyNext(String assignmentId) throws BOSException {
        return flag("FISMOBELNOTIFYNEXT", assignmentId);
    }

    private boolean flag(String column, String assignmentId) throws BOSException {
        List rows = SQL.executeQuery(ctx, "select " + column + " from T_BAS_MULTIAPPROVE where FASSIGNMENT = ?",
                new int[] { Types.VARCHAR }, new Object[] { assignmentId });
        for (Object row : rows) {
            Object v = ((Map) row).get(column.toLowerCase());
            if (v instanceof Number && ((Number) v).intValue() != 0) {
                return true;
            }
        }
        return false;
    }
}
