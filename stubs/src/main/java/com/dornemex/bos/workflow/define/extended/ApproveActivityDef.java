package com.dornemex.bos.workflow.define.extended;

import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;

/**
 * Stand-in for the host's approval activity.
 */
public class ApproveActivityDef extends ManpowerActivityDef {
    public ApproveActivityDef(String id, String name, ApplicationDef relatedApplication) {
        super(id, name, relatedApplication);
    }
}
