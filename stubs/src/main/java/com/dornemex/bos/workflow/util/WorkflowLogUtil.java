package com.dornemex.bos.workflow.util;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.metas.WorkflowLogItem;

import java.sql.Timestamp;
import java.sql.Types;

/**
 * Stand-in for the host's workflow operation log: an entry in T_WFR_OPERLOG with its item and
 * JSON content, begun and ended.
 */
public final class WorkflowLogUtil {
    private WorkflowLogUtil() {
    }

    public static IObjectPK beginLogByLocal(Context ctx, WorkflowLogItem item, JSONObject content) throws BOSException {
        String id = BOSUuid.create("3A5D6E80").toString();
        SQL.executeUpdate(ctx, "insert into T_WFR_OPERLOG (FID, FITEM, FCONTENT, FBEGINTIME) values (?, ?, ?, ?)",
                new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP },
                new Object[] { id, item.getName(), content.toJSONString(), new Timestamp(System.currentTimeMillis()) });
        return new ObjectUuidPK(id);
    }

    public static void endLogByLocal(Context ctx, IObjectPK pk) throws BOSException {
        SQL.executeUpdate(ctx, "update T_WFR_OPERLOG set FENDTIME = ? where FID = ?",
                new int[] { Types.TIMESTAMP, Types.VARCHAR },
                new Object[] { new Timestamp(System.currentTimeMillis()), pk.toString() });
    }
}
