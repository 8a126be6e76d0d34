package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the host platform's delete: removes the matched headers with all their entries. */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectType type = DynamicObjectType.of(entity);
        List<Object> ids = QueryServiceHelper.query(entity, "id", filters).stream().map(DynamicObject::getPkValue)
                .distinct().collect(Collectors.toCollection(ArrayList::new));
        if (ids.isEmpty()) {
            return 0;
        }
        String marks = ids.stream().map(i -> "?").collect(Collectors.joining(","));
        for (DynamicObjectType entry : type.entries.values()) {
            DB.update("delete from " + entry.table + " where fid in (" + marks + ")", ids.toArray());
        }
        return DB.update("delete from " + type.table + " where fid in (" + marks + ")", ids.toArray());
    }
}
