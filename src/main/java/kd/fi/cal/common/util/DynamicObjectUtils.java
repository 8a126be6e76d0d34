/*
 * Turns bills into one map per entry row and builds bills back from such maps. dycsToMaps copies
 * the listed header keys a bill actually holds into a base map, then lays each row's own fields
 * over a copy of it. mapsToDycs groups the maps by their "id" value, making one new bill per
 * distinct id in first-seen order, and adds one row per map to the first entry. A row field whose
 * name is also a header key is stored as "entryKey.field" so it cannot overwrite the header value,
 * and mapsToDycs strips that prefix again.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bills as plain maps and back: one map per entry row, holding the header keys (the given set)
 * beside the entry's own fields; references as ids.
 */
public class DynamicObjectUtils {

    /**
     * A bill with no rows in any listed entry gives no map at all. A bill with three rows in one
     * entry and two in another gives five maps, each starting from the same header values.
     */
    public static List<Map<String, Object>> dycsToMaps(DynamicObject[] bills, Set<String> headKeys, String[] entryKeys) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Map<String, Object> head = new HashMap<>();
            for (String key : headKeys) {
                if (bill.getValues().containsKey(key)) {
                    head.put(key, plain(bill.get(key)));
                }
            }
            for (String entryKey : entryKeys) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    Map<String, Object> map = new HashMap<>(head);
                    row.getValues().forEach((k, v) -> map.put(headKeys.contains(k) ? entryKey + "." + k : k, plain(v)));
                    maps.add(map);
                }
            }
        }
        return maps;
    }

    public static DynamicObject[] mapsToDycs(List<Map<String, Object>> maps, String entity, Set<String> headKeys, String[] entryKeys) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (Map<String, Object> map : maps) {
            // Maps that share an id become rows of one bill, and maps without an id are all
            // grouped under the null key.
            DynamicObject bill = bills.computeIfAbsent(map.get("id"), id -> BusinessDataServiceHelper.newDynamicObject(entity));
            // Only the first entry key is rebuilt, so maps that came from other entries also land
            // in it.
            DynamicObject row = bill.getDynamicObjectCollection(entryKeys[0]).addNew();
            map.forEach((k, v) -> {
                if (k.startsWith(entryKeys[0] + ".")) {
                    row.set(k.substring(entryKeys[0].length() + 1), v);
                } else if (headKeys.contains(k)) {
                    bill.set(k, v);
                } else {
                    row.set(k, v);
                }
            });
        }
        return bills.values().toArray(new DynamicObject[0]);
    }

    private static Object plain(Object v) {
        // Nested collections become null, so sub-entries are not carried into the maps.
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof DynamicObjectCollection ? null : v;
    }
}
