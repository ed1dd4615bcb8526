/*
 * Local EJB home whose create returns the local controller view or throws CreateException.
 */
package com.dornemex.eas.mobile.app;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface EmailSendMessageControllerLocalHome extends EJBLocalHome
{
  public abstract EmailSendMessageControllerLocal create()
    throws CreateException;
}
