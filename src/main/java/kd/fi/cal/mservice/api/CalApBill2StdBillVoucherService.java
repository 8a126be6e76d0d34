package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/** Vouchers of the standard cost difference bills that payable bills gave rise to. */
public interface CalApBill2StdBillVoucherService {
    /**
     * Returns one cache id for all payable bills in the map.
     */
    String getDataSetCacheId(Map<String, Set<Long>> apBillIdMap);
}
