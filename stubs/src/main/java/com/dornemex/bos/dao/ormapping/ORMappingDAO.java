package com.dornemex.bos.dao.ormapping;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.AbstractObjectCollection;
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
 * link to the control unit. A registered entry property holds the rows of its entry table whose
 * parent column is the bill's id, in FSEQ order; an entry row holds the entries registered for its
 * table the same way.
 */
public final class ORMappingDAO {
    private static final Map<BOSObjectType, String> TABLES = new HashMap<BOSObjectType, String>();
    private static final Map<BOSObjectType, Map<String, String[]>> ENTRIES = new HashMap<BOSObjectType, Map<String, String[]>>();
    private static final Map<String, Map<String, String[]>> ROW_ENTRIES = new HashMap<String, Map<String, String[]>>();

    private final EntityTable<AbstractObjectValue> table;
    private final Context ctx;

    private final Map<String, String[]> entries;

    private ORMappingDAO(String table, Map<String, String[]> entries, Context ctx) {
        this.table = new EntityTable<AbstractObjectValue>(table, AbstractObjectValue.class);
        this.entries = entries;
        this.ctx = ctx;
    }

    /** Host part: the table that holds the objects of a type. */
    public static synchronized void registerTable(BOSObjectType type, String table) {
        TABLES.put(type, table);
    }

    /** Host part: the entries of a type's bills, the rows of a table whose parent column holds the bill id. */
    public static synchronized void registerEntries(BOSObjectType type, String property, String table, String parentColumn) {
        Map<String, String[]> props = ENTRIES.get(type);
        if (props == null) {
            ENTRIES.put(type, props = new HashMap<String, String[]>());
        }
        props.put(property, new String[] { table, parentColumn });
    }

    /** Host part: the entries of an entry table's rows, the rows of a table whose parent column holds the row id. */
    public static synchronized void registerEntries(String entryTable, String property, String table, String parentColumn) {
        ROW_ENTRIES.computeIfAbsent(entryTable, t -> new HashMap<String, String[]>()).put(property, new String[] { table, parentColumn });
    }

    private static synchronized Map<String, String[]> rowEntries(String entryTable) {
        return ROW_ENTRIES.get(entryTable);
    }

    public static synchronized ORMappingDAO getInstance(BOSObjectType type, Context ctx, Connection cn) throws DataAccessException {
        String table = TABLES.get(type);
        if (table == null) {
            throw new DataAccessException(new IllegalArgumentException("no table for object type " + type));
        }
        return new ORMappingDAO(table, ENTRIES.get(type), ctx);
    }

    public IObjectValue getValue(IObjectPK pk) throws DataAccessException {
        try {
            AbstractObjectValue value = table.getValue(ctx, pk);
            if (value.get("cu") != null) {
                CtrlUnitInfo cu = new CtrlUnitInfo();
                cu.put("id", value.get("cu"));
                value.put("cu", cu);
            }
            if (entries != null) {
                putEntries(value, entries, pk.toString());
            }
            return value;
        } catch (BOSException e) {
            throw new DataAccessException(e);
        }
    }

    private void putEntries(IObjectValue value, Map<String, String[]> entries, String id) throws BOSException {
        for (Map.Entry<String, String[]> e : entries.entrySet()) {
            AbstractObjectCollection rows = new AbstractObjectCollection(AbstractObjectValue.class);
            Map<String, String[]> nested = rowEntries(e.getValue()[0]);
            for (AbstractObjectValue row : new EntityTable<AbstractObjectValue>(e.getValue()[0], AbstractObjectValue.class)
                    .find(ctx, " where " + e.getValue()[1] + " = ? order by FSEQ", id)) {
                if (nested != null) {
                    putEntries(row, nested, String.valueOf(row.get("id")));
                }
                rows.addObject(row);
            }
            value.put(e.getKey(), rows);
        }
    }
}
