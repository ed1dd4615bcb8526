package com.dornemex.eas.base.param.util;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's system parameters: values read from T_BAS_PARAM by number; an org id
 * of null means the parameter that holds for every org.
 */
public final class ParamManager {
    private ParamManager() {
    }

    public static String getParamValue(Context ctx, String orgId, String number) throws BOSException {
        List rows = SQL.executeQuery(ctx, "select FVALUE from T_BAS_PARAM where FNUMBER = ?",
                new int[] { Types.VARCHAR }, new Object[] { number });
        return rows.isEmpty() ? null : (String) ((Map) rows.get(0)).get("fvalue");
    }
}
