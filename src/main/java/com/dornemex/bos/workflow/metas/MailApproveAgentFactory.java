/*
 * Each call of getLocalInstance returns a new adapter that captures ctx and forwards every method
 * to the shared TABLE with that context, so the data center used is the one of the context given
 * when the adapter was made.
 */
package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.host.EntityTable;

/**
 * Gives the mail approval agents of the context's data center, kept in T_WFR_MAILAPPROVEAGENT.
 */
public final class MailApproveAgentFactory {
    /**
     * One table mapping shared by all adapters; it holds no context, which every call passes in.
     */
    private static final EntityTable<MailApproveAgentInfo> TABLE =
            new EntityTable<MailApproveAgentInfo>("T_WFR_MAILAPPROVEAGENT", MailApproveAgentInfo.class);

    private MailApproveAgentFactory() {
    }

    public static IMailApproveAgent getLocalInstance(final Context ctx) throws BOSException {
        return new IMailApproveAgent() {
            public MailApproveAgentInfo getValue(IObjectPK pk) throws BOSException {
                return TABLE.getValue(ctx, pk);
            }

            public IObjectPK addnew(MailApproveAgentInfo info) throws BOSException {
                return TABLE.addnew(ctx, info);
            }

            public void update(IObjectPK pk, MailApproveAgentInfo info) throws BOSException {
                TABLE.update(ctx, pk, info);
            }

            // The OQL goes to the table unchanged.
            public boolean exists(String oql) throws BOSException {
                return TABLE.exists(ctx, oql);
            }
        };
    }
}
