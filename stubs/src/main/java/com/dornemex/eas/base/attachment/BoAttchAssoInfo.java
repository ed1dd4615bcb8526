package com.dornemex.eas.base.attachment;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's link of an attachment to a bill (table T_BAS_BOATTCHASSO): the bill
 * id, the link type text, the bill's object type and the attachment.
 */
public class BoAttchAssoInfo extends AbstractObjectValue {
    public void setBoID(String boID) {
        setString("boID", boID);
    }

    public void setAssoType(String assoType) {
        setString("assoType", assoType);
    }

    public void setAssoBusObjType(String assoBusObjType) {
        setString("assoBusObjType", assoBusObjType);
    }

    public void setAttachment(AttachmentInfo attachment) {
        put("attachment", attachment);
    }

    public BOSObjectType getBOSType() {
        return new BOSObjectType("B5F0D4C2");
    }
}
