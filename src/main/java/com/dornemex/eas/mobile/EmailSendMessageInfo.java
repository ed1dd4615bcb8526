package com.dornemex.eas.mobile;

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
}
