package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform: objects to JSON and back, references as ids, entries as row lists. */
public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, DynamicObjectType type) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Object o : objects) {
            maps.add(toMap((DynamicObject) o));
        }
        return JSON.toJSONString(maps);
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray maps = JSON.parseArray(json);
        Object[] objects = new Object[maps.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = fromMap(maps.getJSONObject(i), type);
        }
        return objects;
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        obj.getValues().forEach((k, v) -> map.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                : v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).stream().map(DynamicObjectSerializeUtil::toMap).collect(Collectors.toList()) : v));
        return map;
    }

    private static DynamicObject fromMap(JSONObject map, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        map.forEach((k, v) -> {
            if (type.entries.containsKey(k)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                ((JSONArray) v).forEach(row -> rows.add(fromMap((JSONObject) row, type.entries.get(k))));
            } else {
                obj.set(k, "timestamp".equalsIgnoreCase(type.sqlTypes.get(k)) && v instanceof Number ? new Date(((Number) v).longValue()) : v);
            }
        });
        return obj;
    }
}
