package com.dornemex.bos.workflow.define;

import java.util.ArrayList;

/**
 * Stand-in for the host's transition list of an activity.
 */
public class TransitionCollection extends ArrayList<TransitionDef> {
}
