/*
 * Concrete bean that inherits all behavior from AbstractEmailSendMessageControllerBean and adds a
 * logger.
 */
package com.dornemex.eas.mobile.app;

import org.apache.log4j.Logger;

public class EmailSendMessageControllerBean extends AbstractEmailSendMessageControllerBean
{
  private static Logger logger = Logger.getLogger("com.dornemex.eas.mobile.app.EmailSendMessageControllerBean");
}
