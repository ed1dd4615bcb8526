package com.dornemex.eas.base.attachment.common;

import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.bos.metadata.entity.SelectorItemInfo;

import java.io.Serializable;

/**
 * Stand-in for the host's choice of attachment fields to read: the attachment properties, and
 * whether the file content is fetched too.
 */
public class ComplexAttachmentInfoSelector implements Serializable {
    private static final String[] ALL = { "id", "number", "name", "simpleName", "description", "isShared",
            "size", "sizeInByte", "type", "createTime", "lastUpdateTime", "creator.name", "lastUpdateUser.name",
            "CU.name" };

    private final SelectorItemCollection inner = new SelectorItemCollection();
    private boolean hasContent;

    /** Chooses the given properties. */
    public void select(String... properties) {
        for (String p : properties) {
            inner.add(new SelectorItemInfo(p));
        }
    }

    /** Chooses every property and the content. */
    public void needAll() {
        select(ALL);
        hasContent = true;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public boolean isHasContent() {
        return hasContent;
    }

    public SelectorItemCollection getInnerSelector() {
        return inner;
    }
}
