/*
 * Remote EJB home whose create returns the remote controller view and also declares
 * RemoteException.
 */
package com.dornemex.eas.mobile.app;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface EmailSendMessageControllerRemoteHome extends EJBHome
{
  public abstract EmailSendMessageControllerRemote create()
    throws CreateException, RemoteException;
}
