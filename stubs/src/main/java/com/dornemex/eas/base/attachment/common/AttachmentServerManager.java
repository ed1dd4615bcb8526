package com.dornemex.eas.base.attachment.common;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.eas.util.DataZipUtils;

import java.io.IOException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's server-side attachment manager: download gives an attachment's file
 * content from T_BAS_ATTACHMENT, unpacked (DataZipUtils) when the stored length differs from
 * the recorded size; an unknown id is refused.
 */
public class AttachmentServerManager {
    private final Context ctx;

    AttachmentServerManager(Context ctx) {
        this.ctx = ctx;
    }

    public byte[] download(String attachmentId) throws BOSException {
        List rows = SQL.executeQuery(ctx, "select FFILE, FSIZEINBYTE from T_BAS_ATTACHMENT where FID = ?",
                new int[] { Types.VARCHAR }, new Object[] { attachmentId });
        if (rows.isEmpty()) {
            throw new BOSException("no attachment " + attachmentId);
        }
        Map row = (Map) rows.get(0);
        byte[] file = (byte[]) row.get("ffile");
        Number size = (Number) row.get("fsizeinbyte");
        if (file == null || size != null && size.intValue() == file.length) {
            return file;
        }
        try {
            return DataZipUtils.unpack(file);
        } catch (IOException e) {
            throw new BOSException(e);
        }
    }
}
