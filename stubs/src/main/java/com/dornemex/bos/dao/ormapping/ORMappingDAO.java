package com.dornemex.bos.dao.ormapping;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.eas.basedata.org.CtrlUnitInfo;
import com.dornemex.host.EntityTable;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's object mapper: the business objects (bills) of a type are the rows of
 * the table the host part registered for that type; the control unit column (FCU) is read as a
 * link to the control unit.
 */
public final class ORMappingDAO {
    private static final Map<BOSObjectType, String> TABLES = new HashMap<BOSObjectType, String>();

    private final EntityTable<AbstractObjectValue> table;
    private final Context ctx;

    private ORMappingDAO(String table, Context ctx) {
        this.table = new EntityTable<AbstractObjectValue>(table, AbstractObjectValue.class);
        this.ctx = ctx;
    }

    /** Host part: the table that holds the objects of a type. */
    public static synchronized void registerTable(BOSObjectType type, String table) {
        TABLES.put(type, table);
    }

    public static synchronized ORMappingDAO getInstance(BOSObjectType type, Context ctx, Connection cn) throws DataAccessException {
        String table = TABLES.get(type);
        if (table == null) {
            throw new DataAccessException(new IllegalArgumentException("no table for object type " + type));
        }
        return new ORMappingDAO(table, ctx);
    }

    public IObjectValue getValue(IObjectPK pk) throws DataAccessException {
        try {
            AbstractObjectValue value = table.getValue(ctx, pk);
            if (value.get("cu") != null) {
                CtrlUnitInfo cu = new CtrlUnitInfo();
                cu.put("id", value.get("cu"));
                value.put("cu", cu);
            }
            return value;
        } catch (BOSException e) {
            throw new DataAccessException(e);
        }
    }
}
