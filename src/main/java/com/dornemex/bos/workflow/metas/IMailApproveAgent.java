/*
 * Reads, adds, updates and checks for agent records; MailApproveAgentFactory.getLocalInstance
 * gives an implementation bound to one context.
 */
package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.IObjectPK;

/**
 * The mail approval agents of a data center.
 */
public interface IMailApproveAgent {
    MailApproveAgentInfo getValue(IObjectPK pk) throws BOSException;

    IObjectPK addnew(MailApproveAgentInfo info) throws BOSException;

    void update(IObjectPK pk, MailApproveAgentInfo info) throws BOSException;

    boolean exists(String oql) throws BOSException;
}
