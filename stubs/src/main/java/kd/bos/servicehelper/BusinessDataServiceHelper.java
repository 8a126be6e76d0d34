package kd.bos.servicehelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: loads whole objects (header, references, every entry) of the
 * rows a filter matches, and creates empty objects of an entity.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DynamicObjectType.of(entity));
    }

    /**
     * selectProperties is ignored in this stub, so every field, reference and entry is loaded,
     * unlike the platform's load, which reads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        String sql = QueryServiceHelper.sql(entity, "id", filters, null, params);
        QueryServiceHelper.select(sql.replaceFirst("select ", "select distinct ") + " order by 1", params, rs -> ids.add(get(rs, 1)));
        return load(ids.toArray(), DynamicObjectType.of(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = load(new Object[]{pk}, DynamicObjectType.of(entity));
        return found.length == 0 ? null : found[0];
    }

    /**
     * Reads the database on each call and ignores selectProperties in this stub, unlike the
     * platform, which serves this call from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    /** The objects of those ids, in that order; ids with no row are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        if (pks.length == 0) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        List<Object> ids = Arrays.stream(pks).map(pk -> ((Number) pk).longValue()).collect(Collectors.toList());
        String marks = ids.stream().map(i -> "?").collect(Collectors.joining(","));
        QueryServiceHelper.select("select * from " + type.table + " where fid in (" + marks + ")", ids,
                rs -> found.put(get(rs, "fid"), fill(new DynamicObject(type), type, rs)));
        for (Map.Entry<String, DynamicObjectType> e : type.entries.entrySet()) {
            for (DynamicObject bill : found.values()) {
                bill.getDynamicObjectCollection(e.getKey());
            }
            QueryServiceHelper.select("select * from " + e.getValue().table + " where fid in (" + marks + ") order by fseq, fentryid", ids,
                    rs -> fill(found.get(get(rs, "fid")).getDynamicObjectCollection(e.getKey()).addNew(), e.getValue(), rs));
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            if (found.containsKey(id)) {
                result.add(found.get(id));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static DynamicObject fill(DynamicObject obj, DynamicObjectType type, ResultSet rs) {
        type.columns.forEach((field, column) -> obj.set(field, get(rs, column)));
        return obj;
    }

    private static Object get(ResultSet rs, Object column) {
        try {
            return column instanceof Integer ? rs.getObject((Integer) column) : rs.getObject((String) column);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

}
