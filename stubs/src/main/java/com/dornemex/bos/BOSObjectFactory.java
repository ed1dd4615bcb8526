package com.dornemex.bos;

import com.dornemex.bos.util.BOSObjectType;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host's business object factory: the class of each object type is read from
 * host-bosobjects.properties (type=class) and instantiated with the caller's Context. A session
 * id names a Context opened with openSession; a remote object runs in the context of the client's
 * session (the last one opened), or in the object context it is given.
 */
public final class BOSObjectFactory {
    private static final Map<String, Context> SESSIONS = new HashMap<String, Context>();
    private static Context clientSession;

    private BOSObjectFactory() {
    }

    /** Host part: a logged-in session. */
    public static synchronized void openSession(String sessionId, Context ctx) {
        SESSIONS.put(sessionId, ctx);
        clientSession = ctx;
    }

    public static IBOSObject createBOSObject(Context ctx, BOSObjectType type) throws BOSException {
        Properties registry = new Properties();
        try (InputStream in = BOSObjectFactory.class.getResourceAsStream("/host-bosobjects.properties")) {
            registry.load(in);
        } catch (IOException e) {
            throw new BOSException(e);
        }
        String className = registry.getProperty(type.toString());
        if (className == null) {
            throw new BOSException("no business object for type " + type);
        }
        try {
            return (IBOSObject) Class.forName(className).getConstructor(Context.class).newInstance(ctx);
        } catch (ReflectiveOperationException e) {
            throw new BOSException(e);
        }
    }

    public static IBOSObject createBOSObject(String sessionId, BOSObjectType type) throws BOSException {
        Context ctx;
        synchronized (BOSObjectFactory.class) {
            ctx = SESSIONS.get(sessionId);
        }
        if (ctx == null) {
            throw new BOSException("no session " + sessionId);
        }
        return createBOSObject(ctx, type);
    }

    public static IBOSObject createRemoteBOSObject(BOSObjectType type, Class intf) throws BOSException {
        Context ctx;
        synchronized (BOSObjectFactory.class) {
            ctx = clientSession;
        }
        if (ctx == null) {
            throw new BOSException("no client session");
        }
        return createRemoteBOSObjectWithObjectContext(type, intf, ctx);
    }

    public static IBOSObject createRemoteBOSObjectWithObjectContext(BOSObjectType type, Class intf, Context objectCtx)
            throws BOSException {
        IBOSObject obj = createBOSObject(objectCtx, type);
        if (!intf.isInstance(obj)) {
            throw new BOSException(type + " is no " + intf.getName());
        }
        return obj;
    }
}
