package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's engine log events.
 */
public final class WfEngineEventEnum extends Enum {
    public static final WfEngineEventEnum CREATE = new WfEngineEventEnum("CREATE");
    public static final WfEngineEventEnum START = new WfEngineEventEnum("START");
    public static final WfEngineEventEnum STOP = new WfEngineEventEnum("STOP");
    public static final WfEngineEventEnum ACCEPTEVENT = new WfEngineEventEnum("ACCEPTEVENT");

    private WfEngineEventEnum(String name) {
        super(name);
    }
}
