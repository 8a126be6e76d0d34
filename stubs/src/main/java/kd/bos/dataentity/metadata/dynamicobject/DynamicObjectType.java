/*
 * Unlike the platform, which defines entities in its own metadata rather than in database
 * comments, this class builds every entity type from table and column remarks.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform's entity metadata, read once from the database schema: a table
 * comment names its entities ("a,b", or "a.entrykey" for an entry table); column fx is field x,
 * and a commented column fxid is a reference x to the entity its comment names.
 */
public class DynamicObjectType {
    private static Map<String, MainEntityType> types;
    private final String name;
    public final String table;
    public final Map<String, String> columns = new LinkedHashMap<>();
    public final Map<String, String> refs = new HashMap<>();
    public final Map<String, String> sqlTypes = new HashMap<>();
    public final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    /** The entity of that name; unknown names raise an error. */
    public static synchronized MainEntityType of(String entity) {
        if (types == null) {
            types = read();
        }
        MainEntityType type = types.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return type;
    }

    private static Map<String, MainEntityType> read() {
        Map<String, MainEntityType> all = new HashMap<>();
        Map<String, String> entryTables = new LinkedHashMap<>();
        try (Connection c = DB.open(); ResultSet rs = c.createStatement().executeQuery(
                "select table_name, remarks from information_schema.tables where table_schema = 'public' and remarks is not null")) {
            while (rs.next()) {
                for (String entity : rs.getString(2).split(",")) {
                    entity = entity.trim();
                    if (entity.contains(".")) {
                        entryTables.put(entity, rs.getString(1));
                    } else {
                        all.put(entity, readColumns(c, new MainEntityType(entity, rs.getString(1)), false));
                    }
                }
            }
            for (Map.Entry<String, String> e : entryTables.entrySet()) {
                String[] names = e.getKey().split("\\.");
                DynamicObjectType entry = readColumns(c, new DynamicObjectType(names[1], e.getValue()), true);
                String parentTable = all.get(names[0]).table;
                all.values().stream().filter(t -> t.table.equals(parentTable)).forEach(t -> t.entries.put(names[1], entry));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }

    private static <T extends DynamicObjectType> T readColumns(Connection c, T type, boolean entry) throws SQLException {
        PreparedStatement ps = c.prepareStatement("select column_name, remarks, data_type from information_schema.columns"
                + " where table_schema = 'public' and table_name = ? order by ordinal_position");
        ps.setString(1, type.table);
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String column = rs.getString(1);
                String ref = rs.getString(2);
                String field = column.substring(1);
                if (entry && "fid".equals(column)) {
                    continue;
                } else if (entry && "fentryid".equals(column)) {
                    field = "id";
                } else if (ref != null && !ref.isEmpty()) {
                    field = field.substring(0, field.length() - 2);
                    type.refs.put(field, ref);
                }
                type.columns.put(field, column);
                type.sqlTypes.put(field, rs.getString(3));
            }
        }
        return type;
    }
}
