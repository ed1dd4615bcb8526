package com.dornemex.eas.base.attachment.common;

import com.dornemex.bos.Context;

/**
 * Stand-in for the host's attachment manager factory: the server-side manager of a context.
 */
public final class AttachmentManagerFactory {
    private AttachmentManagerFactory() {
    }

    public static AttachmentServerManager getServerManager(Context ctx) {
        return new AttachmentServerManager(ctx);
    }
}
