package kd.fi.cal.mservice.api;

import java.util.Set;

/** Deletes the purchase-estimate adjustment and difference bills of payable bills. */
public interface CalCostAdjustDeleteService {
    /**
     * apIds are ids of the payable bills whose bills are deleted.
     */
    void deleteCostAdjust(Set<Long> apIds);
}
