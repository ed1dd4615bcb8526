package com.dornemex.bos.workflow.cust.app.impl;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.workflow.define.ProcessDef;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Stand-in for the host's workflow role helper: the role links of a process definition
 * (T_WFR_PROCROLE) are active while the definition is enabled.
 */
public final class WfRoleUtils {
    private WfRoleUtils() {
    }

    public static void updateProcessRoledata(Context ctx, ProcessDef def, boolean enable) throws SQLException, DataAccessException {
        try {
            SQL.executeUpdate(ctx, "update T_WFR_PROCROLE set FACTIVE = ? where FPROCDEFID = ?",
                    new int[] { Types.INTEGER, Types.VARCHAR }, new Object[] { enable ? 1 : 0, def.getID() });
        } catch (BOSException e) {
            throw new DataAccessException(e);
        }
    }
}
