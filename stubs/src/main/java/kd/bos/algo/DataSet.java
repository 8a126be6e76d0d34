package kd.bos.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's DataSet: an immutable, lazily built SQL query over the same
 * database. Each operation wraps the query; rows are read when the set is iterated. Expressions are
 * SQL with "==" read as "=".
 */
public class DataSet implements Iterable<Row> {
    final String sql;
    final List<Object> params;

    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    static String q(String name) {
        return '"' + name.trim().toLowerCase() + '"';
    }

    private DataSet wrap(String head, String tail) {
        return new DataSet(head + " from (" + sql + ") t" + tail, params);
    }

    public DataSet where(String expr) {
        return wrap("select *", " where " + expr.replace("==", "="));
    }

    public DataSet filter(String expr) {
        return where(expr);
    }

    public DataSet select(String fields) {
        return select(fields.split(","));
    }

    public DataSet select(String[] fields) {
        return wrap("select " + Arrays.stream(fields).map(f -> f.trim().matches("\\w+") ? q(f) : f).collect(Collectors.joining(", ")), "");
    }

    /**
     * Returns this same object, unlike the platform's copy, which gives a separate DataSet;
     * because every iteration here re-runs the query, the one object can still be read again.
     */
    public DataSet copy() {
        return this;
    }

    public DataSet distinct() {
        return wrap("select distinct *", "");
    }

    public DataSet union(DataSet... others) {
        StringBuilder sb = new StringBuilder("select * from (" + sql + ") t");
        List<Object> all = new ArrayList<>(params);
        for (DataSet o : others) {
            sb.append(" union all select * from (").append(o.sql).append(") t");
            all.addAll(o.params);
        }
        return new DataSet(sb.toString(), all);
    }

    /** One set per filter, in order; with includeOther, one more of the rows that match none. */
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        List<DataSet> sets = new ArrayList<>();
        for (String f : filters) {
            sets.add(where(f));
        }
        if (includeOther) {
            sets.add(where(Arrays.stream(filters).map(f -> "coalesce((" + f.replace("==", "=") + "), false)")
                    .collect(Collectors.joining(" or ", "not (", ")"))));
        }
        return sets.toArray(new DataSet[0]);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public boolean isEmpty() {
        return !iterator().hasNext();
    }

    public RowMeta getRowMeta() {
        try (PreparedStatement ps = DB.connection().prepareStatement(sql)) {
            ResultSetMetaData md = ps.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            return new RowMeta(names);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /**
     * Runs the query and reads every row into memory on each call, so this DataSet can be iterated
     * many times, unlike the platform's, which is read through once.
     */
    @Override
    public Iterator<Row> iterator() {
        List<Row> rows = new ArrayList<>();
        QueryServiceHelper.select(sql, params, rs -> rows.add(new Row(QueryServiceHelper.row(rs).getValues())));
        return rows.iterator();
    }

    /** Reads the rows now and keeps them under a new cache id. */
    public CachedDataSet cache(CacheHint hint) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : this) {
            rows.add(new LinkedHashMap<>(row.values));
        }
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), getRowMeta(), rows);
        Algo.CACHE.put(cached.getCacheId(), cached);
        return cached;
    }
}
