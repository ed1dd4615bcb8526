/*
 * Client-side contract for storing and querying outgoing email messages, extending
 * ICoreSendMessage with operations typed to EmailSendMessageInfo. Records are addressed by primary
 * key, by a FilterInfo or by an OQL string, and most methods can throw BOSException or
 * EASBizException.
 */
package com.dornemex.eas.mobile;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.metadata.entity.EntityViewInfo;
import com.dornemex.bos.metadata.entity.FilterInfo;
import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.bos.metadata.entity.SorterItemCollection;
import com.dornemex.eas.common.EASBizException;

public abstract interface IEmailSendMessage extends ICoreSendMessage
{
  /**
   * The three exists overloads test for a record by key, by filter or by OQL.
   */
  public abstract boolean exists(IObjectPK pk)
    throws BOSException, EASBizException;

  public abstract boolean exists(FilterInfo filter)
    throws BOSException, EASBizException;

  public abstract boolean exists(String oql)
    throws BOSException, EASBizException;

  /**
   * The overloads take a key, a key with a SelectorItemCollection, or an OQL string.
   */
  public abstract EmailSendMessageInfo getEmailSendMessageInfo(IObjectPK pk)
    throws BOSException, EASBizException;

  public abstract EmailSendMessageInfo getEmailSendMessageInfo(IObjectPK pk, SelectorItemCollection selector)
    throws BOSException, EASBizException;

  public abstract EmailSendMessageInfo getEmailSendMessageInfo(String oql)
    throws BOSException, EASBizException;

  /**
   * One addnew form returns a key for the stored model; the other takes a key from the caller and
   * returns nothing.
   */
  public abstract IObjectPK addnew(EmailSendMessageInfo model)
    throws BOSException, EASBizException;

  public abstract void addnew(IObjectPK pk, EmailSendMessageInfo model)
    throws BOSException, EASBizException;

  public abstract void update(IObjectPK pk, EmailSendMessageInfo model)
    throws BOSException, EASBizException;

  public abstract void updatePartial(EmailSendMessageInfo model, SelectorItemCollection selector)
    throws BOSException, EASBizException;

  /**
   * Unlike the other writes, this declares only BOSException.
   */
  public abstract void updateBigObject(IObjectPK pk, EmailSendMessageInfo model)
    throws BOSException;

  public abstract void delete(IObjectPK pk)
    throws BOSException, EASBizException;

  public abstract IObjectPK[] getPKList()
    throws BOSException, EASBizException;

  public abstract IObjectPK[] getPKList(String oql)
    throws BOSException, EASBizException;

  public abstract IObjectPK[] getPKList(FilterInfo filter, SorterItemCollection sorter)
    throws BOSException, EASBizException;

  /**
   * The collection getters take nothing, an EntityViewInfo or an OQL string, and declare only
   * BOSException.
   */
  public abstract EmailSendMessageCollection getEmailSendMessageCollection()
    throws BOSException;

  public abstract EmailSendMessageCollection getEmailSendMessageCollection(EntityViewInfo view)
    throws BOSException;

  public abstract EmailSendMessageCollection getEmailSendMessageCollection(String oql)
    throws BOSException;

  /**
   * The filter and OQL deletes return a key array; the key-array delete returns nothing.
   */
  public abstract IObjectPK[] delete(FilterInfo filter)
    throws BOSException, EASBizException;

  public abstract IObjectPK[] delete(String oql)
    throws BOSException, EASBizException;

  public abstract void delete(IObjectPK[] pks)
    throws BOSException, EASBizException;
}
