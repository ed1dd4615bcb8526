package com.dornemex.host;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.dao.IObjectValue;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.util.enums.IntEnum;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's object mapper: the one generic table mapper behind every entity
 * factory. Property NAME is column FNAME; the key column is FID. It reads the simple OQL the project writes
 * ("select ... where a = 'x' and b = 1 order by c"): the select list is ignored and each property
 * name in the filter becomes its column.
 */
public class EntityTable<T extends AbstractObjectValue> {
    private static final Set<String> WORDS = new HashSet<String>(Arrays.asList("and", "or", "not", "in",
            "like", "is", "null", "order", "by", "asc", "desc", "between", "where", "true", "false"));
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][\\w.]*");

    private final String table;
    private final Class<T> type;
    private final String key;

    public EntityTable(String table, Class<T> type) {
        this(table, type, "FID");
    }

    /** A table whose key column is not FID (its property is the column name without the F). */
    public EntityTable(String table, Class<T> type, String key) {
        this.table = table;
        this.type = type;
        this.key = key;
    }

    public T getValue(Context ctx, IObjectPK pk) throws BOSException {
        List<T> found = query(ctx, " where " + key + " = ?", pk.toString());
        if (found.isEmpty()) {
            throw new BOSException(table + ": no row " + pk);
        }
        return found.get(0);
    }

    public T getValue(Context ctx, String oql) throws BOSException {
        List<T> found = getCollection(ctx, oql);
        if (found.isEmpty()) {
            throw new BOSException(table + ": no row for " + oql);
        }
        return found.get(0);
    }

    public List<T> getCollection(Context ctx, String oql) throws BOSException {
        return query(ctx, toSql(oql));
    }

    public boolean exists(Context ctx, IObjectPK pk) throws BOSException {
        return !query(ctx, " where " + key + " = ?", pk.toString()).isEmpty();
    }

    public boolean exists(Context ctx, String oql) throws BOSException {
        return !getCollection(ctx, oql).isEmpty();
    }

    public IObjectPK addnew(Context ctx, T value) throws BOSException {
        String keyProp = key.substring(1);
        if (value.get(keyProp) == null) {
            value.put(keyProp, BOSUuid.create(value.getBOSType()));
        }
        Map<String, Object> cols = columns(ctx, value);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String col : cols.keySet()) {
            names.append(names.length() == 0 ? "" : ",").append(col);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        execute(ctx, "insert into " + table + " (" + names + ") values (" + marks + ")", cols.values().toArray());
        return new ObjectUuidPK(value.get(keyProp).toString());
    }

    public void update(Context ctx, IObjectPK pk, T value) throws BOSException {
        Map<String, Object> cols = columns(ctx, value);
        cols.remove(key);
        StringBuilder sets = new StringBuilder();
        for (String col : cols.keySet()) {
            sets.append(sets.length() == 0 ? "" : ",").append(col).append(" = ?");
        }
        List<Object> args = new ArrayList<Object>(cols.values());
        args.add(pk.toString());
        execute(ctx, "update " + table + " set " + sets + " where " + key + " = ?", args.toArray());
    }

    public void delete(Context ctx, IObjectPK pk) throws BOSException {
        execute(ctx, "delete from " + table + " where " + key + " = ?", pk.toString());
    }

    /** Rows matching a filter in column terms (" where FA = ? order by FB") with its values. */
    public List<T> find(Context ctx, String filter, Object... args) throws BOSException {
        return query(ctx, filter, args);
    }

    /** The filter and order of an OQL text, with property names turned into columns. */
    static String toSql(String oql) {
        if (oql == null || oql.trim().length() == 0) {
            return "";
        }
        String lower = oql.toLowerCase();
        int where = lower.indexOf("where ");
        int order = lower.indexOf("order by");
        int from = where >= 0 ? where : order >= 0 ? order : oql.length();
        Matcher m = TOKEN.matcher(oql.substring(from));
        StringBuffer sb = new StringBuffer(" ");
        while (m.find()) {
            String t = m.group();
            if (t.startsWith("'") || WORDS.contains(t.toLowerCase())) {
                m.appendReplacement(sb, Matcher.quoteReplacement(t));
            } else {
                m.appendReplacement(sb, "F" + t.substring(t.lastIndexOf('.') + 1));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private Map<String, Object> columns(Context ctx, T value) throws BOSException {
        Set<String> known = new HashSet<String>();
        try (Connection conn = HostDb.getConnection(ctx.getAIS());
             ResultSet rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                known.add(rs.getString("COLUMN_NAME").toUpperCase());
            }
        } catch (SQLException e) {
            throw new BOSException(e);
        }
        Map<String, Object> cols = new LinkedHashMap<String, Object>();
        for (String name : value.keySet()) {
            String col = ("F" + name).toUpperCase();
            if (known.contains(col)) {
                cols.put(col, toColumn(value.get(name)));
            }
        }
        return cols;
    }

    private static Object toColumn(Object v) {
        if (v instanceof IObjectValue) {
            Object id = ((IObjectValue) v).get("id");
            return id == null ? null : id.toString();
        }
        if (v instanceof BOSUuid || v instanceof IObjectPK) {
            return v.toString();
        }
        if (v instanceof IntEnum) {
            return Integer.valueOf(((IntEnum) v).getValue());
        }
        if (v instanceof com.dornemex.util.enums.Enum) {
            return ((com.dornemex.util.enums.Enum) v).getName();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    private List<T> query(Context ctx, String filter, Object... args) throws BOSException {
        List<T> result = new ArrayList<T>();
        try (Connection conn = HostDb.getConnection(ctx.getAIS());
             PreparedStatement ps = conn.prepareStatement("select * from " + table + filter)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    T value = type.getDeclaredConstructor().newInstance();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        String col = md.getColumnLabel(c);
                        Object v = rs.getObject(c);
                        if (v instanceof Clob) {
                            v = rs.getString(c);
                        }
                        if (v != null) {
                            value.put(col.toUpperCase().startsWith("F") ? col.substring(1) : col, v);
                        }
                    }
                    result.add(value);
                }
            }
        } catch (SQLException e) {
            throw new BOSException(e);
        } catch (ReflectiveOperationException e) {
            throw new BOSException(e);
        }
        return result;
    }

    private void execute(Context ctx, String sql, Object... args) throws BOSException {
        try (Connection conn = HostDb.getConnection(ctx.getAIS());
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BOSException(e);
        }
    }
}
