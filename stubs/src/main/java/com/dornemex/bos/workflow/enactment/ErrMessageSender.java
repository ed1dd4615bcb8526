package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.WfEngineEventEnum;

import java.util.Locale;

/**
 * Stand-in for the host's error notice to a user: each message (title and content) is written
 * to the engine's workflow log as an error addressed to the user, with the failure.
 */
public final class ErrMessageSender {
    private ErrMessageSender() {
    }

    public static void send(WfEngine engine, String userId, MessageContent[] contents, Throwable t) throws WfException {
        for (MessageContent c : contents) {
            engine.getWfLogger().addWfEngineLog(LogTypeEnum.ERROR, WfEngineEventEnum.ACCEPTEVENT, c.title,
                    "to " + userId + ": " + c.content, t);
        }
    }

    /** One message in one language. */
    public static class MessageContent {
        final Locale locale;
        final String title;
        final String content;

        public MessageContent(Locale locale, String title, String content) {
            this.locale = locale;
            this.title = title;
            this.content = content;
        }
    }
}
