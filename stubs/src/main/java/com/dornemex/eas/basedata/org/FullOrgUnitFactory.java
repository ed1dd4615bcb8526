package com.dornemex.eas.basedata.org;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.host.EntityTable;

/**
 * Stand-in for the host's org unit factory: org units read from T_ORG_BASEUNIT; an unknown id
 * gives null.
 */
public final class FullOrgUnitFactory {
    private static final EntityTable<FullOrgUnitInfo> TABLE = new EntityTable<FullOrgUnitInfo>("T_ORG_BASEUNIT", FullOrgUnitInfo.class);

    private FullOrgUnitFactory() {
    }

    public static IFullOrgUnit getLocalInstance(final Context ctx) throws BOSException {
        return new IFullOrgUnit() {
            public FullOrgUnitInfo getFullOrgUnitInfo(IObjectPK pk) throws BOSException {
                return TABLE.exists(ctx, pk) ? TABLE.getValue(ctx, pk) : null;
            }
        };
    }
}
