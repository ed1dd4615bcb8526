package com.dornemex.eas.base.attachment;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's file server facade factory: the "file server" is FFILE of the
 * attachment's T_BAS_ATTACHMENT row, served as stored (possibly packed); an unknown id is refused.
 */
public final class AttachmentFtpFacadeFactory {
    private AttachmentFtpFacadeFactory() {
    }

    public static IAttachmentFtpFacade getLocalInstance(final Context ctx) {
        return new IAttachmentFtpFacade() {
            public byte[] getStoredFile(String attachmentId) throws BOSException {
                List rows = SQL.executeQuery(ctx, "select FFILE from T_BAS_ATTACHMENT where FID = ?",
                        new int[] { Types.VARCHAR }, new Object[] { attachmentId });
                if (rows.isEmpty()) {
                    throw new BOSException("no attachment " + attachmentId);
                }
                return (byte[]) ((Map) rows.get(0)).get("ffile");
            }
        };
    }
}
