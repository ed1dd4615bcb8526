package com.dornemex.bos.workflow.util;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.BasicType;
import com.dornemex.bos.workflow.define.DataFieldCollection;
import com.dornemex.bos.workflow.define.DataFieldDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.enactment.ProcessContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's business object helper of messages: "@@field.property" (a path of
 * properties) of a BIZOBJ data field becomes that property of the bill the field holds (the
 * bill itself or its id, loaded then; a field the engine set to null keeps the id under
 * "$name .bizId$"); a missing value becomes the empty string.
 */
public final class WfBizObjUtils {
    private WfBizObjUtils() {
    }

    public static String replaceBizObjValue(ProcessContext context, ProcessDef def, DataFieldCollection dc, String message,
            Context ctx) throws WfException {
        for (DataFieldDef field : dc) {
            if (!BasicType.BIZOBJ.equals(field.getDataType()) || message.indexOf("@@" + field.getName() + ".") < 0) {
                continue;
            }
            Object bill = context.getDataFieldValue(field.getName());
            if (bill == null) {
                bill = context.getDataFieldValue("$" + field.getName() + " .bizId$");
            }
            try {
                if (bill instanceof String) {
                    bill = ScriptUtil.getBizObject(ctx, (String) bill, null);
                }
            } catch (BOSException e) {
                throw new WfException(e);
            }
            Matcher m = Pattern.compile("@@" + Pattern.quote(field.getName()) + "\\.([A-Za-z_][\\w.]*[\\w])").matcher(message);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                Object v = bill;
                for (String prop : m.group(1).split("\\.")) {
                    v = v instanceof IObjectValue ? ((IObjectValue) v).get(prop) : null;
                }
                m.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : v.toString()));
            }
            m.appendTail(out);
            message = out.toString();
        }
        return message;
    }
}
