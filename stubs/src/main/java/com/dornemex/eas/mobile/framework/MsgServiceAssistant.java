package com.dornemex.eas.mobile.framework;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.eas.mobile.ReceiveMobileMessageInfo;
import com.dornemex.eas.mobile.SendMobileMessageInfo;
import com.dornemex.host.EntityTable;

import java.sql.Timestamp;

/**
 * Stand-in for the host's handler of received messages: each message it is handed is recorded
 * in T_MO_RECEIVEMOMSG (kind "handcraft" for a reply to a hand-sent SMS, "reply" for a reply to
 * a sent SMS, "message" otherwise) with its sender, user, content and the sent SMS it answers.
 */
public final class MsgServiceAssistant {
    private static final EntityTable<ReceiveMobileMessageInfo> TABLE =
            new EntityTable<ReceiveMobileMessageInfo>("T_MO_RECEIVEMOMSG", ReceiveMobileMessageInfo.class);

    private MsgServiceAssistant() {
    }

    public static void handleForSendHandcraftMsg(Context ctx, KDMessage msg, SendMobileMessageInfo sent) {
        record(ctx, msg, null, sent, "handcraft");
    }

    public static void handleForSendOrReplyMsg(Context ctx, KDMessage msg, String userId, SendMobileMessageInfo sent) {
        record(ctx, msg, userId, sent, sent == null ? "message" : "reply");
    }

    private static void record(Context ctx, KDMessage msg, String userId, SendMobileMessageInfo sent, String kind) {
        ReceiveMobileMessageInfo info = new ReceiveMobileMessageInfo();
        info.put("kind", kind);
        info.put("sender", msg.getSender() == null ? null : msg.getSender().getDetail());
        info.put("receiveBizUser", userId);
        info.put("title", msg.getTitle());
        info.put("content", msg.getContent());
        info.put("relativeId", msg.getRelativeId());
        info.put("bizName", msg.getBizName());
        info.put("createTime", new Timestamp(System.currentTimeMillis()));
        info.setParentMsg(sent);
        try {
            TABLE.addnew(ctx, info);
        } catch (BOSException e) {
            throw new IllegalStateException(e);
        }
    }
}
