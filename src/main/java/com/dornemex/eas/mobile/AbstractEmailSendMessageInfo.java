/*
 * Typed accessors over the generic property store inherited from CoreSendMessageInfo for an
 * outgoing email. They cover the address, MIME type, parent received message and long content,
 * plus the business object type code.
 */
package com.dornemex.eas.mobile;

import com.dornemex.bos.util.BOSObjectType;

import java.io.Serializable;

public class AbstractEmailSendMessageInfo extends CoreSendMessageInfo implements Serializable
{
  /**
   * The default form uses id as the primary-key field.
   */
  public AbstractEmailSendMessageInfo()
  {
    this("id");
  }
  protected AbstractEmailSendMessageInfo(String pkField) {
    super(pkField);
  }

  public EmailAddressInfo getAddress() {
    return (EmailAddressInfo)get("address");
  }
  public void setAddress(EmailAddressInfo item) {
    put("address", item);
  }

  public MimeTypeEnum getMimeType() {
    return MimeTypeEnum.getEnum(getInt("mimeType"));
  }
  /**
   * A null argument is ignored, so the stored MIME type stays unchanged.
   */
  public void setMimeType(MimeTypeEnum item) {
    if (item != null)
      setInt("mimeType", item.getValue());
  }

  public EmailReceiveMessageInfo getParentMsg() {
    return (EmailReceiveMessageInfo)get("parentMsg");
  }
  public void setParentMsg(EmailReceiveMessageInfo item) {
    put("parentMsg", item);
  }

  public String getLongContent() {
    return getString("longContent");
  }
  public void setLongContent(String item) {
    setString("longContent", item);
  }

  public BOSObjectType getBOSType()
  {
    // This is the same type code that EmailSendMessageFactory passes when creating instances.
    return new BOSObjectType("634E827F");
  }
}
