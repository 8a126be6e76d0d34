/*
 * Before each test every table of the public schema is emptied and only the insert statements of
 * app_schema.sql are replayed, so each case starts from those seed rows. The static helpers are
 * the shared way to seed rows, set parameters, query and call services.
 */
package kd.fi.cal.mservice;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Shared test helper: a clean database per test, SQL seeding, reads, and dispatch as the host does. */
public abstract class CalTest {

    @BeforeEach
    void reset() throws Exception {
        List<String> tables = new ArrayList<>();
        // Table names come from information_schema, so tables added to the schema are cleared
        // without changes here.
        QueryServiceHelper.select("select table_name from information_schema.tables where table_schema = 'public'", new ArrayList<>(),
                rs -> tables.add(QueryServiceHelper.row(rs).getString("table_name")));
        for (String table : tables) {
            sql("delete from " + table);
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("app_schema.sql")) {
            // Statements split on a semicolon followed by optional whitespace and a newline; only
            // inserts run, since the delete above keeps the tables themselves.
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n")) {
                if (statement.trim().startsWith("insert")) {
                    sql(statement);
                }
            }
        }
    }

    static void sql(String... statements) {
        try {
            // All statements run as one script; SQLException is rethrown unchecked so helpers and
            // lambdas need no throws clause.
            DB.runScript(DB.connection(), String.join(";\n", statements));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void param(String key, Object value) {
        // The merge is keyed on fkey, so setting the same key again replaces its value; the value
        // is written as its toString text.
        sql("merge into t_cal_dbparam key (fkey) values ('" + key + "', '" + value + "')");
    }

    static List<Map<String, Object>> rows(String select) {
        List<Map<String, Object>> rows = new ArrayList<>();
        QueryServiceHelper.select(select, new ArrayList<>(), rs -> rows.add(QueryServiceHelper.row(rs).getValues()));
        return rows;
    }

    static Object value(String select) {
        List<Map<String, Object>> rows = rows(select);
        // First column of the first row, or null when nothing matches; meant for single-column
        // selects such as count(*).
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    static Object invoke(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", service, method, args);
    }

    @SafeVarargs
    static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
