/*
 * Declares the standard cost update steps for a cost type: stopping and restarting bill sync for a
 * set of materials, reading material quantities per dimension, updating cost, and checking
 * dimension columns per material.
 */
package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Standard cost update: bill sync stop and start, quantities, cost update. */
public interface CalCostUpdateService {
    Map<String, String> stopSyncBizBill(Long costTypeId, Set<Long> matids);

    Map<String, Object> getMaterialQty(Long costTypeId, List<Map<String, Object>> dimensions);

    Map<String, Object> updateCost(Long costTypeId, Set<Map<String, Object>> maps);

    Map<String, String> startSyncBizBill(Long costTypeid, Set<Long> matids);

    Set<Long> checkCaldimensioncols(Long costTypeId, Map<Long, String> matKeycols);
}
