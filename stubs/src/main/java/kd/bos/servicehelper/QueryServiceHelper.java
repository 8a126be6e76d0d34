package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's ORM query: compiles an entity, its field paths (entries,
 * references, "x_id"), a select list with "as" aliases and QFilters into one SQL query.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = sql(entity, selectFields, filters, orderBy, params);
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        select(sql, params, rs -> rows.add(row(rs)));
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        return new DataSet(sql(entity, selectFields, filters, orderBy, params), params);
    }

    /** The SQL of an ORM query; its parameter values are added to params. */
    public static String sql(String entity, String selectFields, QFilter[] filters, String orderBy, List<Object> params) {
        Paths paths = new Paths(DynamicObjectType.of(entity));
        StringBuilder select = new StringBuilder();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            select.append(select.length() == 0 ? "select " : ", ").append(paths.column(parts[0].trim()))
                    .append(" as \"").append(parts[parts.length - 1].trim().toLowerCase()).append('"');
        }
        List<Object> whereParams = new ArrayList<>();
        StringBuilder where = new StringBuilder(" where 1=1");
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.append(" and ").append(f.toSql(paths::column, whereParams));
                }
            }
        }
        params.addAll(whereParams);
        String order = orderBy == null || orderBy.isEmpty() ? "" : " order by " + paths.column(orderBy.trim());
        return select + " from " + paths.from + where + order;
    }

    /** Runs a query on the current connection and hands each row to the reader. */
    public static void select(String sql, List<Object> params, Consumer<ResultSet> reader) {
        try (PreparedStatement ps = DB.connection().prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    reader.accept(rs);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** The current row as a flat object of its column labels. */
    public static DynamicObject row(ResultSet rs) {
        try {
            DynamicObject row = new DynamicObject(null);
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.set(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            return row;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Resolves field paths of one entity to columns, adding the joins they need. */
    private static class Paths {
        final DynamicObjectType type;
        final StringBuilder from;
        final Map<String, String> aliases = new HashMap<>();

        Paths(DynamicObjectType type) {
            this.type = type;
            this.from = new StringBuilder(type.table + " h");
        }

        String column(String path) {
            String[] seg = path.trim().toLowerCase().split("\\.");
            DynamicObjectType cur = type;
            String alias = "h";
            int i = 0;
            if (seg.length > 1 && type.entries.containsKey(seg[0])) {
                cur = type.entries.get(seg[0]);
                alias = entry(cur);
                i = 1;
            } else if (!type.columns.containsKey(seg[0]) && !isRefId(type, seg[0])) {
                for (DynamicObjectType e : type.entries.values()) {
                    if (e.columns.containsKey(seg[0]) || isRefId(e, seg[0])) {
                        cur = e;
                        alias = entry(e);
                        break;
                    }
                }
            }
            for (; ; i++) {
                String field = seg[i];
                if (isRefId(cur, field)) {
                    field = field.substring(0, field.length() - 3);
                }
                String col = cur.columns.get(field);
                if (col == null) {
                    throw new IllegalArgumentException("unknown field " + path + " of " + type.getName());
                }
                if (i == seg.length - 1) {
                    return alias + "." + col;
                }
                DynamicObjectType ref = DynamicObjectType.of(cur.refs.get(field));
                String from0 = alias + "." + col;
                alias = aliases.computeIfAbsent(from0, k -> {
                    String a = "r" + aliases.size();
                    from.append(" left join ").append(ref.table).append(' ').append(a).append(" on ").append(a).append(".fid = ").append(k);
                    return a;
                });
                cur = ref;
            }
        }

        private String entry(DynamicObjectType e) {
            return aliases.computeIfAbsent(e.getName(), k -> {
                String a = "e" + aliases.size();
                from.append(" left join ").append(e.table).append(' ').append(a).append(" on ").append(a).append(".fid = h.fid");
                return a;
            });
        }

        private static boolean isRefId(DynamicObjectType t, String field) {
            return field.endsWith("_id") && t.refs.containsKey(field.substring(0, field.length() - 3));
        }
    }
}
