package com.dornemex.eas.base.attachment;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.eas.common.EASBizException;

/**
 * Stand-in for the host's attachment service.
 */
public interface IAttachment {
    IObjectValue getValue(IObjectPK pk, SelectorItemCollection selector) throws BOSException, EASBizException;

    AttachmentCollection getAttachmentCollection(String oql) throws BOSException;

    IObjectPK addnew(AttachmentInfo attachment) throws BOSException, EASBizException;
}
