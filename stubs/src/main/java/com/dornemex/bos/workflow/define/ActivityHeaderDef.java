package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's activity header: the activity's extended attributes and priority
 * (-3 to 5).
 */
public class ActivityHeaderDef {
    private final ExtendedAttributeCollection extendedAttributes = new ExtendedAttributeCollection();
    private int priority;

    public int getpriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public ExtendedAttributeCollection getExtendedAttributes() {
        return extendedAttributes;
    }
}
