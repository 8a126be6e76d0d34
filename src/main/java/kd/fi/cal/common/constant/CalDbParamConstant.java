/*
 * Holds only string constants. Each value is a key looked up in cal_dbparam, for example through
 * CalDbParamServiceHelper.getString.
 */
package kd.fi.cal.common.constant;

/** Keys of the cal app's database parameters. */
public class CalDbParamConstant {
    public static final String CALCULATEOUT_MODEL = "calculateout_model";
    public static final String UPDATE_DOMAIN_BAL = "update_domain_bal";
    public static final String ISGROUPDIFFBILL = "isgroupdiffbill";
    public static final String MATERIAL_BATCH_SIZE = "material_batch_size";
    public static final String COSTPRICE_CACHE_TIMEOUT = "costprice_cache_timeout";
    public static final String REPAIR_STANDARD_MODEL = "repair_standard_model";
    public static final String DAILY_SORT = "daily_sort";
}
