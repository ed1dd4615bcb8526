package com.dornemex.eas.mobile;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.host.EntityTable;

/**
 * Stand-in for the host's gateway settings factory: the rows of T_MO_MOBILECONFIG.
 */
public final class MobileConfigFactory {
    private static final EntityTable<MobileConfigInfo> TABLE = new EntityTable<MobileConfigInfo>("T_MO_MOBILECONFIG", MobileConfigInfo.class);

    private MobileConfigFactory() {
    }

    public static IMobileConfig getLocalInstance(final Context ctx) throws BOSException {
        return new IMobileConfig() {
            public MobileConfigCollection getMobileConfigCollection() throws BOSException {
                MobileConfigCollection result = new MobileConfigCollection();
                for (MobileConfigInfo info : TABLE.getCollection(ctx, "")) {
                    result.add(info);
                }
                return result;
            }
        };
    }
}
