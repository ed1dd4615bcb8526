package com.dornemex.eas.base.attachment;

import com.dornemex.bos.dao.AbstractObjectCollection;

/**
 * Stand-in for the host's collection of bill links of an attachment.
 */
public class BoAttchAssoCollection extends AbstractObjectCollection {
    public BoAttchAssoCollection() {
        super(BoAttchAssoInfo.class);
    }

    public boolean add(BoAttchAssoInfo item) {
        return addObject(item);
    }

    public BoAttchAssoInfo get(int index) {
        return (BoAttchAssoInfo) getObject(index);
    }
}
