package com.dornemex.eas.base.attachment;

import com.dornemex.bos.dao.AbstractObjectCollection;

/**
 * Stand-in for the host's attachment collection: attachments in query order.
 */
public class AttachmentCollection extends AbstractObjectCollection {
    public AttachmentCollection() {
        super(AttachmentInfo.class);
    }

    public boolean add(AttachmentInfo item) {
        return addObject(item);
    }

    public AttachmentInfo get(int index) {
        return (AttachmentInfo) getObject(index);
    }
}
