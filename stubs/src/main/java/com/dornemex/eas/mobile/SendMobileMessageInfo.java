package com.dornemex.eas.mobile;

import com.dornemex.bos.Context;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAddress;
import com.dornemex.bos.message.common.KDMsgCreator;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's queued SMS (table T_MO_SENDMOMSG): address, message number (msgID),
 * custom string, hand-sent flag, and the common outgoing message values.
 */
public class SendMobileMessageInfo extends CoreSendMessageInfo {
    public MobileMessageAddressInfo getAddress() {
        return (MobileMessageAddressInfo) get("address");
    }

    public void setAddress(MobileMessageAddressInfo address) {
        put("address", address);
    }

    public String getMsgID() {
        return getString("msgID");
    }

    public String getCustomStr() {
        return getString("customStr");
    }

    public void setCustomStr(String customStr) {
        setString("customStr", customStr);
    }

    public boolean isSendHandcraft() {
        return getBoolean("sendHandcraft");
    }

    public void setSendHandcraft(boolean handcraft) {
        setBoolean("sendHandcraft", handcraft);
    }

    /** The SMS as a gateway message from the data center to the receiver's number; its id is the msgID. */
    public KDMessage transform2KDMsg(Context ctx) {
        KDMessage msg = KDMsgCreator.create().createMsgForSMS(getAddress().getReceiveMobileNumber(), getContent());
        msg.setId(getMsgID());
        msg.setTitle(getTitle());
        msg.setSender(new KDMessageAddress(ctx.getAIS(), ctx.getAIS()));
        return msg;
    }

    public BOSObjectType getBOSType() {
        return new BOSObjectType("6A1E5D0D");
    }
}
