package com.dornemex.eas.mobile;

import com.dornemex.bos.Context;
import com.dornemex.bos.message.common.KDMessage;
import com.dornemex.bos.message.common.KDMessageAddress;
import com.dornemex.bos.message.common.KDMimeType;
import com.dornemex.bos.message.common.KDMsgCreator;

import java.io.Serializable;

/**
 * An e-mail waiting in the send queue: its address, title, content (long content above 2000
 * characters), mime type, priority and the task it belongs to.
 */
public class EmailSendMessageInfo extends AbstractEmailSendMessageInfo implements Serializable
{
  public EmailSendMessageInfo()
  {
    this("id");
  }
  protected EmailSendMessageInfo(String pkField)
  {
    super(pkField);
  }

  /**
   * The mail as a message for the message client: from the data center to the address's to, cc
   * and bcc; the content, or the long content when the content is empty.
   */
  public KDMessage transform2KDMsg(Context ctx)
  {
    EmailAddressInfo address = getAddress();
    String content = getContent() != null && getContent().length() > 0 ? getContent() : getLongContent();
    KDMsgCreator creator = KDMsgCreator.create();
    KDMessage msg = creator.createMsgForMail(address.getTo(), getTitle(), content, null);
    creator.addMailCc(msg, address.getCc());
    creator.addMailBcc(msg, address.getBcc());
    msg.setSender(new KDMessageAddress(ctx.getAIS(), ctx.getAIS()));
    msg.setMimeType(getMimeType() == MimeTypeEnum.HTML ? KDMimeType.HTML : KDMimeType.TEXT);
    return msg;
  }
}
