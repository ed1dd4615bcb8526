package com.dornemex.bos.workflow.define;

import java.util.ArrayList;

/**
 * Stand-in for the host's expression list of a condition.
 */
public class ExpressionCollection extends ArrayList<ExpressionDef> {
}
