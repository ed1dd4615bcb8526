package com.dornemex.eas.base.multiapprove;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.host.EntityTable;

/**
 * Stand-in for the host's approval service: submit records the approval (opinion, result,
 * handler opinion, input type ...) in T_BAS_MULTIAPPROVE, giving it an id.
 */
public final class MultiApproveFactory {
    private static final EntityTable<MultiApproveInfo> TABLE =
            new EntityTable<MultiApproveInfo>("T_BAS_MULTIAPPROVE", MultiApproveInfo.class);

    private MultiApproveFactory() {
    }

    public static IMultiApprove getLocalInstance(final Context ctx) throws BOSException {
        return new IMultiApprove() {
            public IObjectPK submit(MultiApproveInfo info) throws BOSException {
                return TABLE.addnew(ctx, info);
            }
        };
    }
}
