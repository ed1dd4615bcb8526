package com.dornemex.bos.workflow.define;

import java.util.ArrayList;

/**
 * Stand-in for the host's formal parameter list of an application.
 */
public class FormalParameterCollection extends ArrayList<FormalParameterDef> {
}
