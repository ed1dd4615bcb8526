package com.dornemex.bos.workflow.participant;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's performer kinds: a user or an employee (person).
 */
public final class PerformerType extends Enum {
    public static final PerformerType USER = new PerformerType("USER");
    public static final PerformerType EMPLOYEE = new PerformerType("EMPLOYEE");

    private PerformerType(String name) {
        super(name);
    }
}
