/*
 * A collection typed to MailApprovePageInfo; get casts the object at the index, so only page infos
 * may be added.
 */
package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.dao.AbstractObjectCollection;

/**
 * A list of approval mail pages.
 */
public class MailApprovePageCollection extends AbstractObjectCollection {
    public MailApprovePageCollection() {
        super(MailApprovePageInfo.class);
    }

    public MailApprovePageInfo get(int index) {
        return (MailApprovePageInfo) getObject(index);
    }
}
