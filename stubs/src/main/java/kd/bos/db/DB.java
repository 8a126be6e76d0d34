package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the host platform's database access: one in-memory H2 database per JVM, created on
 * first use from the platform schema (bos_schema.sql) and then every app schema (app_schema.sql)
 * on the class path. Each thread has a stack of transaction connections; outside a transaction a
 * thread works on its own auto-commit connection.
 */
public class DB {
    private static final String URL = System.getProperty("kd.db.url",
            "jdbc:h2:mem:cal;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000");
    private static boolean created;
    private static final ThreadLocal<Connection> PLAIN = new ThreadLocal<>();
    public static final ThreadLocal<Deque<Object[]>> TXS = ThreadLocal.withInitial(ArrayDeque::new);

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs one statement with its parameters on the current connection. */
    public static int update(String sql, Object... params) {
        return executeBatch(null, sql, Collections.singletonList(params))[0];
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp)
                    ? new Timestamp(((Date) v).getTime()) : v);
        }
    }

    /** The connection of the current transaction, else the thread's auto-commit connection. */
    public static Connection connection() {
        Object[] tx = TXS.get().peek();
        if (tx != null) {
            return (Connection) tx[0];
        }
        try {
            if (PLAIN.get() == null || PLAIN.get().isClosed()) {
                PLAIN.set(open());
            }
            return PLAIN.get();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Connection open() throws SQLException {
        Connection c = DriverManager.getConnection(URL, "sa", "");
        if (!created) {
            created = true;
            runScripts(c, "bos_schema.sql");
            runScripts(c, "app_schema.sql");
        }
        return c;
    }

    private static void runScripts(Connection c, String name) throws SQLException {
        try {
            for (URL url : Collections.list(DB.class.getClassLoader().getResources(name))) {
                try (InputStream in = url.openStream()) {
                    runScript(c, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /** Runs the statements of a script, separated by semicolons at line ends. */
    public static void runScript(Connection c, String script) throws SQLException {
        for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
            if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.execute();
                }
            }
        }
    }
}
