package com.dornemex.bos.workflow.define;

import java.util.ArrayList;

/**
 * Stand-in for the host's actual parameter list of an activity, by position.
 */
public class ActualParameterCollection extends ArrayList<ActualParameterDef> {
    public Object getObject(int index) {
        return get(index);
    }
}
