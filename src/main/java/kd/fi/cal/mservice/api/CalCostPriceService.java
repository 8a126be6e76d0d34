/*
 * Declares the price operations of the cost module: price lookups for internal and external
 * callers, field mappings per bill type, the entry check and cost record update, daily average
 * prices per org and material, and period-begin prices for a cost account and period. The
 * period-begin lookup returns a string rather than the prices themselves.
 */
package kd.fi.cal.mservice.api;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/** Cost prices for supply chain and external systems. */
public interface CalCostPriceService {
    Map<Object, Map<String, Object>> getPrice(Map<Object, Map<String, Object>> params);

    Map<Object, Map<String, Object>> getPrice4ExtSys(String priceObject, Map<Object, Map<String, Object>> params);

    Map<String, Map<String, String>> getBillFields(Set<String> billTypes);

    Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes);

    Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList);

    void updateCalCostRecord(List<Map<String, Object>> paramList);

    Map<String, BigDecimal> getDayAvgPrice(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter);

    String getPeriodBeginCostPriceByCache(Long costAccountId, Long periodId, Set<Long> storageorgunitIds, Set<Long> materialids, boolean isdetail);
}
