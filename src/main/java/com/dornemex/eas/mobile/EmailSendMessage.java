/*
 * A local proxy for the e-mail queue: each method builds a fresh controller bean and passes its
 * own arguments on unchanged, with the stored Context put in front. It returns the controller's
 * result and lets its BOSException or EASBizException propagate. Beyond the context it keeps no
 * state, so two calls share nothing but that context.
 */
package com.dornemex.eas.mobile;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.metadata.entity.EntityViewInfo;
import com.dornemex.bos.metadata.entity.FilterInfo;
import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.bos.metadata.entity.SorterItemCollection;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.eas.mobile.app.EmailSendMessageControllerBean;

/**
 * The e-mail queue service that BOSObjectFactory creates for type 634E827F: every call goes to
 * the controller bean with the Context this object was created with.
 */
public class EmailSendMessage implements IEmailSendMessage
{
  /**
   * Fixed at construction; every forwarded call runs with this context's data center, user and
   * locale.
   */
  private final Context ctx;

  public EmailSendMessage(Context ctx)
  {
    this.ctx = ctx;
  }

  private EmailSendMessageControllerBean getController()
  {
    // A new bean per call, so nothing a bean might hold carries over from one call to the next.
    return new EmailSendMessageControllerBean();
  }

  public boolean exists(IObjectPK pk) throws BOSException, EASBizException {
    // The key, filter and OQL forms of exists differ only in which controller overload they reach.
    return getController().exists(ctx, pk);
  }
  public boolean exists(FilterInfo filter) throws BOSException, EASBizException {
    return getController().exists(ctx, filter);
  }
  public boolean exists(String oql) throws BOSException, EASBizException {
    return getController().exists(ctx, oql);
  }
  public EmailSendMessageInfo getEmailSendMessageInfo(IObjectPK pk) throws BOSException, EASBizException {
    return getController().getEmailSendMessageInfo(ctx, pk);
  }
  public EmailSendMessageInfo getEmailSendMessageInfo(IObjectPK pk, SelectorItemCollection selector) throws BOSException, EASBizException {
    // The selector is handed over as given; how much of the row comes back is the controller's
    // choice.
    return getController().getEmailSendMessageInfo(ctx, pk, selector);
  }
  public EmailSendMessageInfo getEmailSendMessageInfo(String oql) throws BOSException, EASBizException {
    return getController().getEmailSendMessageInfo(ctx, oql);
  }
  public IObjectPK addnew(EmailSendMessageInfo model) throws BOSException, EASBizException {
    // The returned key is the one the controller assigned to the new row.
    return getController().addnew(ctx, model);
  }
  public void addnew(IObjectPK pk, EmailSendMessageInfo model) throws BOSException, EASBizException {
    // Here the caller supplies the key instead of receiving one.
    getController().addnew(ctx, pk, model);
  }
  public void update(IObjectPK pk, EmailSendMessageInfo model) throws BOSException, EASBizException {
    getController().update(ctx, pk, model);
  }
  public void updatePartial(EmailSendMessageInfo model, SelectorItemCollection selector) throws BOSException, EASBizException {
    // No key argument: the model itself must identify the row to update.
    getController().updatePartial(ctx, model, selector);
  }
  public void updateBigObject(IObjectPK pk, EmailSendMessageInfo model) throws BOSException {
    // Declares only BOSException, unlike update, so business-rule failures cannot surface as
    // EASBizException here.
    getController().updateBigObject(ctx, pk, model);
  }
  public void delete(IObjectPK pk) throws BOSException, EASBizException {
    getController().delete(ctx, pk);
  }
  public IObjectPK[] getPKList() throws BOSException, EASBizException {
    // The no-argument form asks for the keys of every queued message.
    return getController().getPKList(ctx);
  }
  public IObjectPK[] getPKList(String oql) throws BOSException, EASBizException {
    return getController().getPKList(ctx, oql);
  }
  public IObjectPK[] getPKList(FilterInfo filter, SorterItemCollection sorter) throws BOSException, EASBizException {
    // Filter and sorter travel separately; combining them is the controller's work.
    return getController().getPKList(ctx, filter, sorter);
  }
  public EmailSendMessageCollection getEmailSendMessageCollection() throws BOSException {
    return getController().getEmailSendMessageCollection(ctx);
  }
  public EmailSendMessageCollection getEmailSendMessageCollection(EntityViewInfo view) throws BOSException {
    return getController().getEmailSendMessageCollection(ctx, view);
  }
  public EmailSendMessageCollection getEmailSendMessageCollection(String oql) throws BOSException {
    return getController().getEmailSendMessageCollection(ctx, oql);
  }
  public IObjectPK[] delete(FilterInfo filter) throws BOSException, EASBizException {
    // Returns the keys of the rows the filter matched and that were removed.
    return getController().delete(ctx, filter);
  }
  public IObjectPK[] delete(String oql) throws BOSException, EASBizException {
    return getController().delete(ctx, oql);
  }
  public void delete(IObjectPK[] pks) throws BOSException, EASBizException {
    // The array form returns nothing, so the caller already knows which keys it asked to remove.
    getController().delete(ctx, pks);
  }
}
