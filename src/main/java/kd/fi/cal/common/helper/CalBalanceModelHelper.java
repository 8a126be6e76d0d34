package kd.fi.cal.common.helper;

/** Which balance model is in use: parameter "isnewbalance" on selects cal_bal, off cal_balance with its cost element entries. */
public class CalBalanceModelHelper {
    public static boolean isNewBalance() {
        // Read on every call. Only "1" or "true" in any case count as on.
        return CalDbParamServiceHelper.getBoolean("isnewbalance");
    }
}
