package com.dornemex.bos.workflow.define;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's data types of data fields and parameters.
 */
public final class BasicType extends Enum {
    public static final BasicType STRING = new BasicType("STRING");
    public static final BasicType BIZOBJ = new BasicType("BIZOBJ");
    public static final BasicType BOID = new BasicType("BOID");
    public static final BasicType PK = new BasicType("PK");
    public static final BasicType APPROVERESULT = new BasicType("APPROVERESULT");

    private BasicType(String name) {
        super(name);
    }
}
