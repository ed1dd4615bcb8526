package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's activity header: the activity's extended attributes.
 */
public class ActivityHeaderDef {
    private final ExtendedAttributeCollection extendedAttributes = new ExtendedAttributeCollection();

    public ExtendedAttributeCollection getExtendedAttributes() {
        return extendedAttributes;
    }
}
