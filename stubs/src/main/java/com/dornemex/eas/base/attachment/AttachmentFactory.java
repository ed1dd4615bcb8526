package com.dornemex.eas.base.attachment;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.basedata.org.CtrlUnitInfo;
import com.dornemex.host.EntityTable;

import java.sql.Timestamp;
import java.util.TreeSet;

/**
 * Stand-in for the host's attachment factory: attachments kept in T_BAS_ATTACHMENT (the file in
 * FFILE as stored), their creator, last updater (T_PM_USER) and control unit (T_ORG_CTRLUNIT)
 * read with them; a selector keeps only the chosen properties. addnew stamps the times and the
 * caller and stores the attachment's bill links in T_BAS_BOATTCHASSO.
 */
public final class AttachmentFactory {
    static final EntityTable<AttachmentInfo> TABLE = new EntityTable<AttachmentInfo>("T_BAS_ATTACHMENT", AttachmentInfo.class);
    private static final EntityTable<UserInfo> USERS = new EntityTable<UserInfo>("T_PM_USER", UserInfo.class);
    private static final EntityTable<CtrlUnitInfo> UNITS = new EntityTable<CtrlUnitInfo>("T_ORG_CTRLUNIT", CtrlUnitInfo.class);

    private AttachmentFactory() {
    }

    public static IAttachment getLocalInstance(final Context ctx) throws BOSException {
        return new IAttachment() {
            public IObjectValue getValue(IObjectPK pk, SelectorItemCollection selector) throws BOSException {
                AttachmentInfo ai = linked(ctx, TABLE.getValue(ctx, pk));
                if (selector != null && selector.size() > 0) {
                    TreeSet<String> keep = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                    keep.add("id");
                    for (int i = 0; i < selector.size(); i++) {
                        keep.add(selector.get(i).getPropertyName().split("\\.")[0]);
                    }
                    AttachmentInfo chosen = new AttachmentInfo();
                    for (String name : ai.keySet()) {
                        if (keep.contains(name)) {
                            chosen.put(name, ai.get(name));
                        }
                    }
                    ai = chosen;
                }
                return ai;
            }

            public AttachmentCollection getAttachmentCollection(String oql) throws BOSException {
                AttachmentCollection result = new AttachmentCollection();
                for (AttachmentInfo ai : TABLE.getCollection(ctx, oql)) {
                    result.add(linked(ctx, ai));
                }
                return result;
            }

            public IObjectPK addnew(AttachmentInfo ai) throws BOSException {
                Timestamp now = new Timestamp(System.currentTimeMillis());
                stamp(ai, "createTime", now);
                stamp(ai, "lastUpdateTime", now);
                stamp(ai, "creator", ctx.getCaller() == null ? null : ctx.getCaller().toString());
                stamp(ai, "lastUpdateUser", ai.get("creator"));
                IObjectPK pk = TABLE.addnew(ctx, ai);
                BoAttchAssoCollection links = ai.getBoAttchAsso();
                for (int i = 0; i < links.size(); i++) {
                    links.get(i).setAttachment(ai);
                    BoAttchAssoFactory.TABLE.addnew(ctx, links.get(i));
                }
                return pk;
            }
        };
    }

    private static void stamp(AttachmentInfo ai, String name, Object value) {
        if (ai.get(name) == null && value != null) {
            ai.put(name, value);
        }
    }

    private static AttachmentInfo linked(Context ctx, AttachmentInfo ai) throws BOSException {
        link(ctx, ai, "creator", USERS);
        link(ctx, ai, "lastUpdateUser", USERS);
        link(ctx, ai, "CU", UNITS);
        return ai;
    }

    private static void link(Context ctx, AttachmentInfo ai, String name, EntityTable<?> table) throws BOSException {
        Object id = ai.get(name);
        if (id instanceof String && table.exists(ctx, new ObjectUuidPK((String) id))) {
            ai.put(name, table.getValue(ctx, new ObjectUuidPK((String) id)));
        }
    }
}
