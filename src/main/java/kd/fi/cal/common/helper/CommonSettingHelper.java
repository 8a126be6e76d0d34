package kd.fi.cal.common.helper;

/** Common cal settings: the calculation dimensions are the comma list of parameter "caldimension". */
public class CommonSettingHelper {
    public static String getCalDimensionStr() {
        // The value is trimmed as a whole; the items between its commas are not.
        return CalDbParamServiceHelper.getString("caldimension", "");
    }
}
