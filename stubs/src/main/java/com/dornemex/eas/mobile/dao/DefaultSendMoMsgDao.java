package com.dornemex.eas.mobile.dao;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.eas.mobile.MobileMessageAddressInfo;
import com.dornemex.eas.mobile.SendMobileMessageCollection;
import com.dornemex.eas.mobile.SendMobileMessageInfo;
import com.dornemex.host.EntityTable;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's SMS queue: each SMS is stored in T_MO_SENDMOMSG with the next message
 * number (msgID) and its creation time, its address in T_MO_MOMSGADDRESS; an SMS is found again
 * by its msgID (none: null).
 */
public final class DefaultSendMoMsgDao {
    private static final EntityTable<SendMobileMessageInfo> MESSAGES = new EntityTable<SendMobileMessageInfo>("T_MO_SENDMOMSG", SendMobileMessageInfo.class);
    private static final EntityTable<MobileMessageAddressInfo> ADDRESSES = new EntityTable<MobileMessageAddressInfo>("T_MO_MOMSGADDRESS", MobileMessageAddressInfo.class);

    private DefaultSendMoMsgDao() {
    }

    public static synchronized void addNew(Context ctx, SendMobileMessageCollection msgs) throws BOSException {
        for (int i = 0; i < msgs.size(); i++) {
            SendMobileMessageInfo msg = msgs.get(i);
            if (msg.getAddress() != null) {
                ADDRESSES.addnew(ctx, msg.getAddress());
            }
            if (msg.getMsgID() == null) {
                Map row = (Map) SQL.executeQuery(ctx, "select max(cast(FMSGID as bigint)) as last from T_MO_SENDMOMSG").get(0);
                Number last = (Number) row.get("last");
                msg.put("msgID", String.valueOf(last == null ? 1 : last.longValue() + 1));
            }
            if (msg.get("createTime") == null) {
                msg.put("createTime", new Timestamp(System.currentTimeMillis()));
            }
            MESSAGES.addnew(ctx, msg);
        }
    }

    public static SendMobileMessageInfo getSendMoMsgInfoByMsgId(Context ctx, String msgId) {
        try {
            List rows = SQL.executeQuery(ctx, "select FID from T_MO_SENDMOMSG where FMSGID = ?",
                    new int[] { Types.VARCHAR }, new Object[] { msgId });
            if (rows.isEmpty()) {
                return null;
            }
            SendMobileMessageInfo msg = MESSAGES.getValue(ctx, new ObjectUuidPK((String) ((Map) rows.get(0)).get("fid")));
            String addressId = msg.getString("address");
            if (addressId != null) {
                msg.setAddress(ADDRESSES.getValue(ctx, new ObjectUuidPK(addressId)));
            }
            return msg;
        } catch (BOSException e) {
            throw new IllegalStateException(e);
        }
    }
}
