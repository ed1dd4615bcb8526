/*
 * Local EJB view joining EJBLocalObject with the controller's operations.
 */
package com.dornemex.eas.mobile.app;

import javax.ejb.EJBLocalObject;

public abstract interface EmailSendMessageControllerLocal extends EJBLocalObject, EmailSendMessageController
{
}
