package kd.fi.cal.mservice.api;

import java.util.Map;

/** Creates cost adjustment bills for other modules. */
public interface CalCostAdjustBillService {
    /**
     * Untyped maps in and out; keys must match the implementation's.
     */
    Map createBill(Map map);
}
