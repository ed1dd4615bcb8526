/*
 * Stores the e-mail queue through two EntityTable handles, with filters, views and sorters turned
 * into OQL text by their toString and the where helper. Writes always run saveAddress before the
 * message row. Reads pass each row through withReferences, which swaps stored ids for objects.
 * Deletes read the row's address id, remove the message, then remove that address. Batch deletes
 * and key lists are built on the single-key and OQL forms, so all deletes share one path.
 */
package com.dornemex.eas.mobile.app;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.metadata.entity.EntityViewInfo;
import com.dornemex.bos.metadata.entity.FilterInfo;
import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.bos.metadata.entity.SelectorItemInfo;
import com.dornemex.bos.metadata.entity.SorterItemCollection;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.eas.mobile.EmailAddressInfo;
import com.dornemex.eas.mobile.EmailReceiveMessageInfo;
import com.dornemex.eas.mobile.EmailSendMessageCollection;
import com.dornemex.eas.mobile.EmailSendMessageInfo;
import com.dornemex.host.EntityTable;

import java.util.Iterator;
import java.util.List;

/**
 * The e-mail queue entity kept in T_MO_EMAILSENDMSG; its address is a row of T_MO_EMAILADDRESS
 * saved, read and deleted with the message.
 */
public abstract class AbstractEmailSendMessageControllerBean implements EmailSendMessageController
{
  /**
   * Static, so every bean instance shares the same two table handles.
   */
  private static final EntityTable<EmailSendMessageInfo> MESSAGES =
      new EntityTable<EmailSendMessageInfo>("T_MO_EMAILSENDMSG", EmailSendMessageInfo.class);
  private static final EntityTable<EmailAddressInfo> ADDRESSES =
      new EntityTable<EmailAddressInfo>("T_MO_EMAILADDRESS", EmailAddressInfo.class);

  public boolean exists(Context ctx, IObjectPK pk) throws BOSException, EASBizException {
    return MESSAGES.exists(ctx, pk);
  }
  public boolean exists(Context ctx, FilterInfo filter) throws BOSException, EASBizException {
    // The filter becomes OQL through where, so a bare "FTitle = 'x'" becomes "where FTitle = 'x'".
    return exists(ctx, where(filter));
  }
  public boolean exists(Context ctx, String oql) throws BOSException, EASBizException {
    return MESSAGES.exists(ctx, oql);
  }

  public EmailSendMessageInfo getEmailSendMessageInfo(Context ctx, IObjectPK pk) throws BOSException, EASBizException {
    // The address comes back as a full object, while the parent mail is only an id stub.
    return withReferences(ctx, MESSAGES.getValue(ctx, pk));
  }
  public EmailSendMessageInfo getEmailSendMessageInfo(Context ctx, IObjectPK pk, SelectorItemCollection selector) throws BOSException, EASBizException {
    return getEmailSendMessageInfo(ctx, pk);
  }
  public EmailSendMessageInfo getEmailSendMessageInfo(Context ctx, String oql) throws BOSException, EASBizException {
    return withReferences(ctx, MESSAGES.getValue(ctx, oql));
  }

  public IObjectPK addnew(Context ctx, EmailSendMessageInfo model) throws BOSException, EASBizException {
    // The address row is written before the message row.
    saveAddress(ctx, model);
    return MESSAGES.addnew(ctx, model);
  }
  public void addnew(Context ctx, IObjectPK pk, EmailSendMessageInfo model) throws BOSException, EASBizException {
    // The caller's key is written into the model as "id" before insertion, so the model passed in
    // is changed.
    model.put("id", pk.toString());
    addnew(ctx, model);
  }

  public void update(Context ctx, IObjectPK pk, EmailSendMessageInfo model) throws BOSException, EASBizException {
    saveAddress(ctx, model);
    MESSAGES.update(ctx, pk, model);
  }
  /** Only the selected properties (first part of each path; "*" for all) are written. */
  public void updatePartial(Context ctx, EmailSendMessageInfo model, SelectorItemCollection selector) throws BOSException, EASBizException {
    EmailSendMessageInfo part = new EmailSendMessageInfo();
    for (Iterator<SelectorItemInfo> it = selector.iterator(); it.hasNext();) {
      // Only the first segment of each path counts, so "address.to" selects the whole "address"
      // property.
      String name = it.next().getPropertyName().split("\\.")[0];
      for (String key : model.keySet()) {
        // Keys are matched case-insensitively, and repeating a selector just puts the same value
        // again.
        if ("*".equals(name) || key.equalsIgnoreCase(name)) {
          part.put(key, model.get(key));
        }
      }
    }
    // The address is saved only when the selected part carries an EmailAddressInfo under
    // "address".
    saveAddress(ctx, part);
    // The key is read from model, not part, so "id" must be set on the model even when it is not
    // selected.
    MESSAGES.update(ctx, new ObjectUuidPK(model.getString("id")), part);
  }
  public void updateBigObject(Context ctx, IObjectPK pk, EmailSendMessageInfo model) throws BOSException {
    saveAddress(ctx, model);
    MESSAGES.update(ctx, pk, model);
  }

  public void delete(Context ctx, IObjectPK pk) throws BOSException, EASBizException {
    // A missing key returns quietly, so deleting the same row twice is not an error.
    if (!MESSAGES.exists(ctx, pk)) {
      return;
    }
    // The address id is read before the row goes, since it cannot be read afterwards.
    String addressId = MESSAGES.getValue(ctx, pk).getString("address");
    MESSAGES.delete(ctx, pk);
    if (addressId != null) {
      ADDRESSES.delete(ctx, new ObjectUuidPK(addressId));
    }
  }
  public IObjectPK[] delete(Context ctx, FilterInfo filter) throws BOSException, EASBizException {
    return delete(ctx, where(filter));
  }
  public IObjectPK[] delete(Context ctx, String oql) throws BOSException, EASBizException {
    // Keys are collected first and each row is removed through the single-key delete, so every
    // matched message takes its address with it.
    IObjectPK[] pks = getPKList(ctx, oql);
    delete(ctx, pks);
    return pks;
  }
  public void delete(Context ctx, IObjectPK[] pks) throws BOSException, EASBizException {
    // A null array throws NullPointerException, and an empty one does nothing.
    for (int i = 0; i < pks.length; i++) {
      delete(ctx, pks[i]);
    }
  }

  public IObjectPK[] getPKList(Context ctx) throws BOSException, EASBizException {
    // Empty OQL gives the table's unfiltered read.
    return getPKList(ctx, "");
  }
  public IObjectPK[] getPKList(Context ctx, String oql) throws BOSException, EASBizException {
    List<EmailSendMessageInfo> rows = MESSAGES.getCollection(ctx, oql);
    IObjectPK[] pks = new IObjectPK[rows.size()];
    for (int i = 0; i < pks.length; i++) {
      // Each row's "id" string is wrapped back into a key, in the order the table returned the
      // rows.
      pks[i] = new ObjectUuidPK(rows.get(i).getString("id"));
    }
    return pks;
  }
  public IObjectPK[] getPKList(Context ctx, FilterInfo filter, SorterItemCollection sorter) throws BOSException, EASBizException {
    String order = sorter == null ? "" : sorter.toString().trim();
    // A sorter text "FNumber desc" becomes "order by FNumber desc"; one that already starts with
    // "order by" is kept.
    if (order.length() > 0 && !order.toLowerCase().startsWith("order by")) {
      order = "order by " + order;
    }
    // With filter "FState = 1" this sends "where FState = 1 order by FNumber desc"; a null filter
    // leaves a leading space before the order.
    return getPKList(ctx, where(filter) + " " + order);
  }

  public EmailSendMessageCollection getEmailSendMessageCollection(Context ctx) throws BOSException {
    return getEmailSendMessageCollection(ctx, "");
  }
  public EmailSendMessageCollection getEmailSendMessageCollection(Context ctx, EntityViewInfo view) throws BOSException {
    // The whole view, including any sort it holds, goes through the same where conversion as a
    // filter.
    return getEmailSendMessageCollection(ctx, where(view));
  }
  public EmailSendMessageCollection getEmailSendMessageCollection(Context ctx, String oql) throws BOSException {
    EmailSendMessageCollection result = new EmailSendMessageCollection();
    // Each row is completed one at a time, so every row with an address costs one extra read.
    for (EmailSendMessageInfo info : MESSAGES.getCollection(ctx, oql)) {
      result.add(withReferences(ctx, info));
    }
    return result;
  }

  /** The OQL of a filter or view; a bare condition gets its "where". */
  private static String where(Object filterOrView) {
    String oql = filterOrView == null ? "" : filterOrView.toString().trim();
    String lower = oql.toLowerCase();
    // Text starting with select, where or order by, in any case, is kept as is; a null or blank
    // argument yields "".
    if (oql.length() > 0 && !lower.startsWith("select") && !lower.startsWith("where") && !lower.startsWith("order by")) {
      oql = "where " + oql;
    }
    return oql;
  }

  private static void saveAddress(Context ctx, EmailSendMessageInfo model) throws BOSException {
    // When "address" holds a plain id string or nothing, no address row is written.
    if (!(model.get("address") instanceof EmailAddressInfo)) {
      return;
    }
    EmailAddressInfo address = model.getAddress();
    // An id that is set and found updates the row; a missing id, or one not in the table, inserts
    // a new row.
    if (address.get("id") != null && ADDRESSES.exists(ctx, new ObjectUuidPK(address.getString("id")))) {
      ADDRESSES.update(ctx, new ObjectUuidPK(address.getString("id")), address);
    } else {
      ADDRESSES.addnew(ctx, address);
    }
  }

  /** A stored row holds the ids of its address and parent mail; they become their objects. */
  private static EmailSendMessageInfo withReferences(Context ctx, EmailSendMessageInfo info) throws BOSException {
    String addressId = info.getString("address");
    if (addressId != null) {
      // The loaded address object replaces the id string under "address".
      info.setAddress(ADDRESSES.getValue(ctx, new ObjectUuidPK(addressId)));
    }
    String parentId = info.getString("parentMsg");
    if (parentId != null) {
      // The parent is a stub holding only its id; none of its other fields are read.
      EmailReceiveMessageInfo parent = new EmailReceiveMessageInfo();
      parent.put("id", parentId);
      info.setParentMsg(parent);
    }
    return info;
  }
}
