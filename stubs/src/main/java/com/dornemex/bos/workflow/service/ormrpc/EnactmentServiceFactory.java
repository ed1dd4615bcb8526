package com.dornemex.bos.workflow.service.ormrpc;

import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.service.EnactmentServiceProxy;

/**
 * Stand-in for the host's factory of the workflow enactment service: the service of the
 * caller's context, handing on to its engine.
 */
public final class EnactmentServiceFactory {
    private EnactmentServiceFactory() {
    }

    public static IEnactmentService createEnactService(Context ctx) {
        return new EnactmentServiceProxy(ctx);
    }
}
