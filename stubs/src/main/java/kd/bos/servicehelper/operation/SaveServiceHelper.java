package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's save: inserts new objects (ids from a sequence) or updates
 * existing ones, header fields that are set and all rows of each entry that is set.
 */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DynamicObjectType type = obj.getDynamicObjectType();
            long id = obj.getLong("id");
            boolean exists = id != 0 && !QueryServiceHelper.query(type.getName(), "id", new QFilter[]{
                    new QFilter("id", "=", id)}).isEmpty();
            if (id == 0) {
                id = newId();
                obj.set("id", id);
            }
            write(type, obj, exists ? "fid" : null, id);
            for (Map.Entry<String, DynamicObjectType> e : type.entries.entrySet()) {
                Object rows = obj.getValues().get(e.getKey());
                if (rows instanceof DynamicObjectCollection) {
                    DB.update("delete from " + e.getValue().table + " where fid = ?", id);
                    int seq = 0;
                    for (DynamicObject row : (DynamicObjectCollection) rows) {
                        seq++;
                        if (row.getLong("id") == 0) {
                            row.set("id", newId());
                        }
                        if (row.get("seq") == null) {
                            row.set("seq", seq);
                        }
                        write(e.getValue(), row, null, id);
                    }
                }
            }
        }
        return objects;
    }

    /** Inserts the row (or updates it where key names the key column), with the fields that are set. */
    private static void write(DynamicObjectType type, DynamicObject obj, String key, long id) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        type.columns.forEach((field, column) -> {
            if (obj.getValues().containsKey(field)) {
                Object v = obj.getValues().get(field);
                columns.add(column);
                values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
        if (key != null) {
            values.add(id);
            DB.update("update " + type.table + " set " + columns.stream().map(c -> c + " = ?").collect(Collectors.joining(", "))
                    + " where fid = ?", values.toArray());
        } else {
            if (!columns.contains("fid")) {
                columns.add("fid");
                values.add(id);
            }
            DB.update("insert into " + type.table + " (" + String.join(", ", columns) + ") values ("
                    + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")", values.toArray());
        }
    }

    private static long newId() {
        List<Object> id = new ArrayList<>();
        QueryServiceHelper.select("select next value for seq_id as id", new ArrayList<>(), rs -> id.add(QueryServiceHelper.row(rs).getLong("id")));
        return (Long) id.get(0);
    }
}
