package kd.fi.cal.mservice.api;

import java.util.Set;

/** Difference bills for balances whose standard cost is off. */
public interface RepairStandardCostService {
    /**
     * Difference bills for one org, cost account and period, within the given ranges.
     */
    void repairStandardCostCreateDiffBill(Long calorgId, Long costaccountId, Long periodId, Set<Long> calrangeIds,
            Set<Long> materialIds, Set<String> allocDimKeyCols, String allDims);
}
