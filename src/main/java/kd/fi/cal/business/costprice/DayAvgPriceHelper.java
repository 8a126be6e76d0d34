package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/** Weighted average unit cost per costing org and material up to a date. */
public class DayAvgPriceHelper {
    public DayAvgPriceHelper(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter) {
    }

    public Map<String, BigDecimal> getDayAvgPrice() {
        throw new UnsupportedOperationException("GAPS §8");
    }
}
