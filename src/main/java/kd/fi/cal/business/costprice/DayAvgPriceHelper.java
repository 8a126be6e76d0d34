/*
 * Builds one query filter in the constructor and runs it in getDayAvgPrice. That method sums
 * quantity and actual cost per org-material key, then divides cost by quantity for each key.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Weighted average unit cost per costing org and material (key "calorg_material") of the audited
 * inbound cost records booked up to the date; dimFilter narrows the records when given.
 */
public class DayAvgPriceHelper {
    private final QFilter filter;

    /**
     * Keeps audited (status "C") inbound ("IN") records booked on or before calDate for the given
     * orgs and materials. dimFilter is ANDed in only when it is non-null.
     */
    public DayAvgPriceHelper(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter) {
        filter = new QFilter("calorg", "in", calOrgIds);
        filter.and("entry.material", "in", matIds);
        filter.and("bookdate", "<=", calDate);
        filter.and("billstatus", "=", "C");
        filter.and("calbilltype", "=", "IN");
        if (dimFilter != null) {
            filter.and(dimFilter);
        }
    }

    public Map<String, BigDecimal> getDayAvgPrice() {
        Map<String, BigDecimal[]> sums = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "calorg,entry.material as material,entry.baseqty as qty,entry.actualcost as cost",
                filter.toArray())) {
            // The key is the calorg id and material id joined by an underscore, e.g. 1001_2002.
            // Slot 0 accumulates quantity and slot 1 accumulates cost.
            BigDecimal[] sum = sums.computeIfAbsent(row.getLong("calorg") + "_" + row.getLong("material"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(row.getBigDecimal("qty"));
            sum[1] = sum[1].add(row.getBigDecimal("cost"));
        }
        Map<String, BigDecimal> prices = new HashMap<>(sums.size());
        sums.forEach((key, sum) -> {
            // A key whose quantities net to zero gets no price, which also avoids dividing by
            // zero. Example: qty 3 and cost 10 give 3.3333333333 (ten places, half up, trailing
            // zeros stripped).
            if (sum[0].signum() != 0) {
                prices.put(key, sum[1].divide(sum[0], 10, RoundingMode.HALF_UP).stripTrailingZeros());
            }
        });
        return prices;
    }
}
