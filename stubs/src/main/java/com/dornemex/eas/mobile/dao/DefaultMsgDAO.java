package com.dornemex.eas.mobile.dao;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.eas.mobile.UserMessageConfigInfo;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's message settings reader: a user's settings from T_MO_USERMSGCONFIG
 * (none saved: null).
 */
public final class DefaultMsgDAO {
    private DefaultMsgDAO() {
    }

    public static UserMessageConfigInfo getUserMessageConfigInfoByUserId(Context ctx, String userId) throws BOSException {
        List rows = SQL.executeQuery(ctx, "select FRECEIVECOMMON, FRECEIVEIMPORTANT from T_MO_USERMSGCONFIG where FUSERID = ?",
                new int[] { Types.VARCHAR }, new Object[] { userId });
        if (rows.isEmpty()) {
            return null;
        }
        Map row = (Map) rows.get(0);
        UserMessageConfigInfo info = new UserMessageConfigInfo();
        info.setReceiveCommon(((Number) row.get("freceivecommon")).intValue());
        info.setReceiveImportant(((Number) row.get("freceiveimportant")).intValue());
        return info;
    }
}
