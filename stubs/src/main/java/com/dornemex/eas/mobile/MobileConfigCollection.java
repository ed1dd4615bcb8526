package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectCollection;

/**
 * Stand-in for the host's collection of gateway settings.
 */
public class MobileConfigCollection extends AbstractObjectCollection {
    public MobileConfigCollection() {
        super(MobileConfigInfo.class);
    }

    public boolean add(MobileConfigInfo item) {
        return addObject(item);
    }

    public MobileConfigInfo get(int index) {
        return (MobileConfigInfo) getObject(index);
    }
}
