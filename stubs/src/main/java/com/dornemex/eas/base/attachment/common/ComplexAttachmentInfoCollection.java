package com.dornemex.eas.base.attachment.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's list of attachment transfer objects.
 */
public class ComplexAttachmentInfoCollection implements Serializable {
    private final List<ComplexAttachmentInfo> items = new ArrayList<ComplexAttachmentInfo>();

    public boolean add(ComplexAttachmentInfo item) {
        return items.add(item);
    }

    public ComplexAttachmentInfo get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }
}
