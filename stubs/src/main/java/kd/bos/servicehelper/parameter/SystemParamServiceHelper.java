package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's app parameters: rows of t_bas_appparam per app, org and key,
 * typed as stored (Integer, Boolean or String); a row of org 0 is the default for every org.
 */
public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        List<Object[]> found = new ArrayList<>();
        QueryServiceHelper.select("select fvalue, ftype from t_bas_appparam where fappid = ? and fkey = ? and forgid in (?, 0) order by forgid desc",
                Arrays.asList(param.getAppId(), key, param.getOrgId()), rs -> found.add(QueryServiceHelper.row(rs).getValues().values().toArray()));
        if (found.isEmpty() || found.get(0)[0] == null) {
            return null;
        }
        String value = (String) found.get(0)[0];
        switch ((String) found.get(0)[1]) {
            case "Integer":
                return Integer.valueOf(value);
            case "Boolean":
                return Boolean.valueOf(value);
            default:
                return value;
        }
    }
}
