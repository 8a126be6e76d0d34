package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's data object: field values by name. A reference holds the
 * referenced object (loaded on first use) and reads as "x_id" for its id; an object of no type is
 * a flat query row.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A reference to the object of that id, read from the database when a field other than id is asked. */
    private static DynamicObject reference(DynamicObjectType type, Object pk) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put("id", pk);
        ref.lazy = true;
        return ref;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (type != null && name.endsWith("_id") && type.refs.containsKey(name.substring(0, name.length() - 3))) {
            Object v = values.get(name.substring(0, name.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        if (lazy && !"id".equals(name)) {
            lazy = false;
            DynamicObject[] loaded = BusinessDataServiceHelper.load(new Object[]{getPkValue()}, type);
            if (loaded.length > 0) {
                values.putAll(loaded[0].values);
            }
        }
        Object v = values.get(name);
        if (v != null && type != null && type.refs.containsKey(name) && !(v instanceof DynamicObject)) {
            v = isZero(v) ? null : reference(DynamicObjectType.of(type.refs.get(name)), ((Number) v).longValue());
            values.put(name, v);
        }
        return v;
    }

    private static boolean isZero(Object v) {
        return v instanceof Number && ((Number) v).longValue() == 0L;
    }

    public void set(String name, Object value) {
        if (type != null && name.endsWith("_id") && type.refs.containsKey(name.substring(0, name.length() - 3))) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection(type.entries.get(k)));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    public long getLong(String name) {
        Object v = get(name);
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }
}
