/*
 * Remote EJB view joining EJBObject with the controller's operations.
 */
package com.dornemex.eas.mobile.app;

import javax.ejb.EJBObject;

public abstract interface EmailSendMessageControllerRemote extends EJBObject, EmailSendMessageController
{
}
