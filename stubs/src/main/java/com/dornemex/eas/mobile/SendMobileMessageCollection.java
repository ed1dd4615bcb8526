package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectCollection;

/**
 * Stand-in for the host's collection of queued SMS.
 */
public class SendMobileMessageCollection extends AbstractObjectCollection {
    public SendMobileMessageCollection() {
        super(SendMobileMessageInfo.class);
    }

    public boolean add(SendMobileMessageInfo item) {
        return addObject(item);
    }

    public SendMobileMessageInfo get(int index) {
        return (SendMobileMessageInfo) getObject(index);
    }
}
