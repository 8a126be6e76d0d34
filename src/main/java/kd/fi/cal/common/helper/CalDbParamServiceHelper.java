/*
 * getString runs the one query, and getBoolean and getInteger parse its result.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads the cal app's database parameters (cal_dbparam); an unset one reads as the default, false or 0. */
public class CalDbParamServiceHelper {

    public static String getString(String key, String defaultValue) {
        DynamicObjectCollection found = QueryServiceHelper.query("cal_dbparam", "value", new QFilter("key", "=", key).toArray());
        String value = found.isEmpty() ? null : found.get(0).getString("value");
        // A missing row and a null value both yield the default. Stored values are trimmed.
        return value == null ? defaultValue : value.trim();
    }

    public static Boolean getBoolean(String key) {
        String value = getString(key, "false");
        // Only "1" or "true" in any letter case count as true.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static int getInteger(String key) {
        // An unset key reads as 0, and a non-numeric value throws NumberFormatException.
        return Integer.parseInt(getString(key, "0"));
    }
}
