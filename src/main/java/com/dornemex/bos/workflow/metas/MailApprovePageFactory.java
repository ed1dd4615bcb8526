/*
 * Each call of getLocalInstance returns a new adapter that captures ctx and reads pages through
 * the shared TABLE with that context. Both of its methods go through getCollection, so a query
 * gives the same pages whichever one is used.
 */
package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.host.EntityTable;

/**
 * Gives the approval mail pages of the context's data center, kept in T_WFR_MAILAPPROVEPAGE.
 */
public final class MailApprovePageFactory {
    private static final EntityTable<MailApprovePageInfo> TABLE =
            new EntityTable<MailApprovePageInfo>("T_WFR_MAILAPPROVEPAGE", MailApprovePageInfo.class);

    private MailApprovePageFactory() {
    }

    public static IMailApprovePage getLocalInstance(final Context ctx) throws BOSException {
        return new IMailApprovePage() {
            public MailApprovePageInfo getValue(String oql) throws BOSException {
                // Loads every match and returns the first in the order the query gives; an empty
                // result gives null.
                MailApprovePageCollection pages = getCollection(oql);
                return pages.size() == 0 ? null : pages.get(0);
            }

            public MailApprovePageCollection getCollection(String oql) throws BOSException {
                MailApprovePageCollection pages = new MailApprovePageCollection();
                // The rows are copied into a new typed collection, which is empty (not null) when
                // nothing matches.
                for (MailApprovePageInfo page : TABLE.getCollection(ctx, oql)) {
                    pages.addObject(page);
                }
                return pages;
            }
        };
    }
}
