package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.servicehelper.QueryServiceHelper;

/** Reads the cal app's database parameters (table t_cal_dbparam); an unset one reads as the default, false or 0. */
public class CalDbParamServiceHelper {

    public static String getString(String key, String defaultValue) {
        List<String> found = new ArrayList<>(1);
        QueryServiceHelper.select("select fvalue from t_cal_dbparam where fkey = ?", Collections.singletonList(key),
                rs -> found.add(QueryServiceHelper.row(rs).getString("fvalue")));
        return found.isEmpty() || found.get(0) == null ? defaultValue : found.get(0).trim();
    }

    public static Boolean getBoolean(String key) {
        String value = getString(key, "false");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static int getInteger(String key) {
        return Integer.parseInt(getString(key, "0"));
    }
}
