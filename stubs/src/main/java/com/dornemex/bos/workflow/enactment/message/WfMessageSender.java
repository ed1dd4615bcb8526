package com.dornemex.bos.workflow.enactment.message;

import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.event.WfEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's workflow message sender of an engine: init opens its queue (one
 * daemon thread), and each event sent is handed to the engine's event policies on it, in order.
 * Workflow messages (sendMessage) go to the message center of their data center (the header
 * "databaseCenter", or the given context's), and to the mobile module (AppMsgUtil.sendBOSMessage,
 * in locale l2 unless a context is given), which queues their mail and SMS.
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

    public static void sendMessage(com.dornemex.bos.service.message.Message msg) {
        String ais = msg.getStringHeader("databaseCenter");
        deliver(msg, new com.dornemex.bos.Context(new com.dornemex.bos.dao.ormapping.ObjectUuidPK(),
                msg.getStringHeader("solution"), ais, com.dornemex.util.LocaleUtils.locale_l2));
    }

    public static void sendMessageWithoutTransaction(com.dornemex.bos.Context ctx, com.dornemex.bos.service.message.Message msg) {
        deliver(msg, ctx);
    }

    private static void deliver(com.dornemex.bos.service.message.Message msg, com.dornemex.bos.Context ctx) {
        try {
            com.dornemex.host.MessageCenter.deliver(ctx.getAIS(), (com.dornemex.bos.service.message.jms.TextMessage) msg);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException("message not delivered", e);
        }
        // The host's mobile module queues the message's mail and SMS.
        com.dornemex.eas.mobile.util.AppMsgUtil.sendBOSMessage(ctx, msg);
    }
}
