/*
 * Static entry points that obtain an IEmailSendMessage, either as a remote object or as a local
 * object for a given context or session. Every method uses the same business object type code.
 */
package com.dornemex.eas.mobile;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.BOSObjectFactory;
import com.dornemex.bos.Context;
import com.dornemex.bos.util.BOSObjectType;

public class EmailSendMessageFactory
{
  /**
   * Private so the class is used only through its static methods.
   */
  private EmailSendMessageFactory()
  {
  }
  public static IEmailSendMessage getRemoteInstance()
    throws BOSException
  {
    // The remote forms pass the interface class; the local forms pass a Context or session ID
    // instead.
    return (IEmailSendMessage)BOSObjectFactory.createRemoteBOSObject(new BOSObjectType("634E827F"), IEmailSendMessage.class);
  }

  public static IEmailSendMessage getRemoteInstanceWithObjectContext(Context objectCtx) throws BOSException
  {
    return (IEmailSendMessage)BOSObjectFactory.createRemoteBOSObjectWithObjectContext(new BOSObjectType("634E827F"), IEmailSendMessage.class, objectCtx);
  }

  public static IEmailSendMessage getLocalInstance(Context ctx) throws BOSException
  {
    return (IEmailSendMessage)BOSObjectFactory.createBOSObject(ctx, new BOSObjectType("634E827F"));
  }

  public static IEmailSendMessage getLocalInstance(String sessionID) throws BOSException
  {
    return (IEmailSendMessage)BOSObjectFactory.createBOSObject(sessionID, new BOSObjectType("634E827F"));
  }
}
