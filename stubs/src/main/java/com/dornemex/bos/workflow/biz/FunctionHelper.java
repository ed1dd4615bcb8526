package com.dornemex.bos.workflow.biz;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.dao.ormapping.ORMappingDAO;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.metadata.function.FunctionObjectInfo;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.WfException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's business function helper: function metadata registered by the host
 * part, and bills loaded by id through the object mapper.
 */
public final class FunctionHelper {
    private static final Map<String, FunctionObjectInfo> FUNCTIONS = new HashMap<String, FunctionObjectInfo>();

    private FunctionHelper() {
    }

    /** Host part: makes a business function known. */
    public static synchronized void register(FunctionObjectInfo info) {
        FUNCTIONS.put(info.getName(), info);
    }

    public static synchronized FunctionObjectInfo getFunctionObjectInfo(Context ctx, String fullName) {
        return FUNCTIONS.get(fullName);
    }

    public static String getFunctionAlias(FunctionObjectInfo info) {
        return info == null ? null : info.getAlias();
    }

    public static String getFunctionOperationAlias(FunctionObjectInfo info, String operation) {
        return info == null ? null : info.getOperationAliases().get(operation);
    }

    public static ObjectUuidPK createPKbyBoId(String boId) {
        return new ObjectUuidPK(boId);
    }

    public static IObjectValue createObjectValueByBoId(String boId, Context ctx) throws WfException {
        BOSUuid id = BOSUuid.read(boId);
        try {
            return ORMappingDAO.getInstance(id.getType(), ctx, null).getValue(new ObjectUuidPK(id));
        } catch (BOSException e) {
            throw new WfException(e);
        }
    }
}
