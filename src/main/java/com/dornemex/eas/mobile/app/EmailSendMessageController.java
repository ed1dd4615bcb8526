/*
 * Server-side operation contract mirroring IEmailSendMessage: each method takes a Context first
 * and also declares RemoteException. It extends CoreSendMessageController in the same way the
 * client interface extends ICoreSendMessage, and both the local and the remote EJB interfaces
 * extend it.
 */
package com.dornemex.eas.mobile.app;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.metadata.entity.EntityViewInfo;
import com.dornemex.bos.metadata.entity.FilterInfo;
import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.bos.metadata.entity.SorterItemCollection;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.eas.mobile.EmailSendMessageCollection;
import com.dornemex.eas.mobile.EmailSendMessageInfo;

import java.rmi.RemoteException;

public abstract interface EmailSendMessageController extends CoreSendMessageController
{
  /**
   * The exists methods check by key, by filter or by OQL string, each within the given Context.
   */
  public abstract boolean exists(Context ctx, IObjectPK pk)
    throws BOSException, EASBizException, RemoteException;

  public abstract boolean exists(Context ctx, FilterInfo filter)
    throws BOSException, EASBizException, RemoteException;

  public abstract boolean exists(Context ctx, String oql)
    throws BOSException, EASBizException, RemoteException;

  /**
   * Single-record reads by key, by key with a selector, or by OQL.
   */
  public abstract EmailSendMessageInfo getEmailSendMessageInfo(Context ctx, IObjectPK pk)
    throws BOSException, EASBizException, RemoteException;

  public abstract EmailSendMessageInfo getEmailSendMessageInfo(Context ctx, IObjectPK pk, SelectorItemCollection selector)
    throws BOSException, EASBizException, RemoteException;

  public abstract EmailSendMessageInfo getEmailSendMessageInfo(Context ctx, String oql)
    throws BOSException, EASBizException, RemoteException;

  /**
   * The first addnew returns a key for the stored model; the second stores the model under the key
   * passed in.
   */
  public abstract IObjectPK addnew(Context ctx, EmailSendMessageInfo model)
    throws BOSException, EASBizException, RemoteException;

  public abstract void addnew(Context ctx, IObjectPK pk, EmailSendMessageInfo model)
    throws BOSException, EASBizException, RemoteException;

  /**
   * update takes a key and a model, updatePartial takes a model and a selector but no key, and
   * updateBigObject omits EASBizException.
   */
  public abstract void update(Context ctx, IObjectPK pk, EmailSendMessageInfo model)
    throws BOSException, EASBizException, RemoteException;

  public abstract void updatePartial(Context ctx, EmailSendMessageInfo model, SelectorItemCollection selector)
    throws BOSException, EASBizException, RemoteException;

  public abstract void updateBigObject(Context ctx, IObjectPK pk, EmailSendMessageInfo model)
    throws BOSException, RemoteException;

  public abstract void delete(Context ctx, IObjectPK pk)
    throws BOSException, EASBizException, RemoteException;

  /**
   * Key lists for all records, for an OQL query, or for a filter with a sort order.
   */
  public abstract IObjectPK[] getPKList(Context ctx)
    throws BOSException, EASBizException, RemoteException;

  public abstract IObjectPK[] getPKList(Context ctx, String oql)
    throws BOSException, EASBizException, RemoteException;

  public abstract IObjectPK[] getPKList(Context ctx, FilterInfo filter, SorterItemCollection sorter)
    throws BOSException, EASBizException, RemoteException;

  /**
   * The collection reads declare only BOSException and RemoteException.
   */
  public abstract EmailSendMessageCollection getEmailSendMessageCollection(Context ctx)
    throws BOSException, RemoteException;

  public abstract EmailSendMessageCollection getEmailSendMessageCollection(Context ctx, EntityViewInfo view)
    throws BOSException, RemoteException;

  public abstract EmailSendMessageCollection getEmailSendMessageCollection(Context ctx, String oql)
    throws BOSException, RemoteException;

  /**
   * The filter and OQL deletes return a key array; deleting by one key or by an array returns
   * nothing.
   */
  public abstract IObjectPK[] delete(Context ctx, FilterInfo filter)
    throws BOSException, EASBizException, RemoteException;

  public abstract IObjectPK[] delete(Context ctx, String oql)
    throws BOSException, EASBizException, RemoteException;

  public abstract void delete(Context ctx, IObjectPK[] pks)
    throws BOSException, EASBizException, RemoteException;
}
