package com.dornemex.bos.workflow.enactment.message;

import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.event.WfEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's workflow message sender of an engine: init opens its queue (one
 * daemon thread), and each event sent is handed to the engine's event policies on it, in order.
 */
public class WfMessageSender {
    private static final Logger logger = Logger.getLogger(WfMessageSender.class);

    private final WfEngine engine;
    private ExecutorService queue;

    public WfMessageSender(WfEngine engine) {
        this.engine = engine;
    }

    public synchronized void init() {
        if (queue == null) {
            queue = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "WfMessageSender_" + engine.getEngineKey());
                t.setDaemon(true);
                return t;
            });
        }
    }

    public synchronized void sendEvent(final WfEvent event) {
        queue.execute(() -> {
            try {
                engine.handleEvent(event);
            } catch (RuntimeException e) {
                logger.warn("workflow event " + event.getEventType() + " failed", e);
            }
        });
    }
}
