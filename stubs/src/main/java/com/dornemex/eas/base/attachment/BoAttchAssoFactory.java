package com.dornemex.eas.base.attachment;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.host.EntityTable;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's attachment-to-bill link factory: links kept in T_BAS_BOATTCHASSO
 * (FBOID, FATTACHMENT = the attachment's id); gives the ids of a bill's attachments.
 */
public final class BoAttchAssoFactory {
    static final EntityTable<BoAttchAssoInfo> TABLE = new EntityTable<BoAttchAssoInfo>("T_BAS_BOATTCHASSO", BoAttchAssoInfo.class);

    private BoAttchAssoFactory() {
    }

    public static IBoAttchAsso getLocalInstance(final Context ctx) throws BOSException {
        return new IBoAttchAsso() {
            public String[] getAttchIDsByBoID(String boID) throws BOSException {
                List rows = SQL.executeQuery(ctx, "select FATTACHMENT from T_BAS_BOATTCHASSO where FBOID = ?",
                        new int[] { Types.VARCHAR }, new Object[] { boID });
                String[] ids = new String[rows.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = (String) ((Map) rows.get(i)).get("fattachment");
                }
                return ids;
            }
        };
    }
}
