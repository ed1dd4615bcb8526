package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.BOSException;

/**
 * The approval mail pages of a data center.
 */
public interface IMailApprovePage {
    /** The first page the OQL finds, or null when there is none. */
    MailApprovePageInfo getValue(String oql) throws BOSException;

    MailApprovePageCollection getCollection(String oql) throws BOSException;
}
