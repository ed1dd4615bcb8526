package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.host.EntityTable;

/**
 * Stand-in for the host's opinion record factory: records kept in T_WFR_OPTION.
 */
public final class OptionFactory {
    private static final EntityTable<OptionInfo> TABLE = new EntityTable<OptionInfo>("T_WFR_OPTION", OptionInfo.class);

    private OptionFactory() {
    }

    public static IOption getLocalInstance(final Context ctx) throws BOSException {
        return new IOption() {
            public IObjectPK addnew(OptionInfo info) throws BOSException {
                return TABLE.addnew(ctx, info);
            }
        };
    }
}
