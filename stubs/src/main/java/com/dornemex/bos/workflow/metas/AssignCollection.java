package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.dao.AbstractObjectCollection;

/**
 * Stand-in for the host's task entity collection.
 */
public class AssignCollection extends AbstractObjectCollection {
    public AssignCollection() {
        super(AssignInfo.class);
    }
}
