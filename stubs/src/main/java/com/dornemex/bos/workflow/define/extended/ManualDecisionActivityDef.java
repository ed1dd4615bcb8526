package com.dornemex.bos.workflow.define.extended;

import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;

/**
 * Stand-in for the host's manual decision activity.
 */
public class ManualDecisionActivityDef extends ManpowerActivityDef {
    public ManualDecisionActivityDef(String id, String name, ApplicationDef relatedApplication) {
        super(id, name, relatedApplication);
    }
}
