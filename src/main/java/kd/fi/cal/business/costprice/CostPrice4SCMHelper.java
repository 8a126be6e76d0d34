/*
 * Tries each source in order for each caller key until one gives a non-null price. The key's
 * result is built from that price. Every try runs its own query, so one entry can cost two
 * queries. Source A reads the current balances in the model CalBalanceModelHelper selects; source
 * B reads audited inbound cost records.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * Cost prices of (costing org "calorg", material "material", date "date") entries: price source
 * "A" is the current weighted average of the balance, "B" the unit cost of the latest audited
 * inbound cost record up to the date. Without price schemes the sources are tried in that order.
 * Each caller key comes back with {"price": ...} where a source yields one.
 */
public class CostPrice4SCMHelper {
    private static final List<String> DEFAULT_SOURCES = Arrays.asList("A", "B");

    public Map<Object, Map<String, Object>> getCostPriceFromMap4SCM(Map<Object, Map<String, Object>> params) {
        return getPrices(params, DEFAULT_SOURCES);
    }

    public Map<Object, Map<String, Object>> getCostPriceFromMap4ExtSys(String priceObject, Map<Object, Map<String, Object>> params) {
        // priceObject has no effect here; both public entry points use the default order.
        return getPrices(params, DEFAULT_SOURCES);
    }

    /** Each entry priced by the first of the sources that yields a price. */
    public static Map<Object, Map<String, Object>> getPrices(Map<Object, Map<String, Object>> params, List<String> sources) {
        Map<Object, Map<String, Object>> result = new HashMap<>(params.size());
        params.forEach((key, param) -> {
            for (String source : sources) {
                // Any source other than "A" is priced from the latest inbound record.
                BigDecimal price = "A".equals(source) ? getBalanceAvgPrice(param) : getLatestInPrice(param);
                // A null price falls through to the next source; a key that no source prices is
                // left out of the result.
                if (price != null) {
                    Map<String, Object> priced = new HashMap<>(2);
                    priced.put("price", price);
                    result.put(key, priced);
                    break;
                }
            }
        });
        return result;
    }

    private static BigDecimal getBalanceAvgPrice(Map<String, Object> param) {
        QFilter filter = new QFilter("calorg", "=", param.get("calorg"));
        filter.and("material", "=", param.get("material"));
        filter.and("endperiod", "=", BalanceOpInvoker.CURRENT_PERIOD);
        Set<String> dims = new BalanceDimFieldParser().getBalanceFields(true, true);
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // Aliases give both balance models the same baseqty and actualcost columns.
        String select = String.join(",", dims) + (isNewBalance ? ",baseqty_bal as baseqty,actualcost_bal as actualcost"
                : ",periodendqty as baseqty,entryentity.sub_periodendactualcost as actualcost");
        DataSet balances = QueryServiceHelper.queryDataSet(CostPrice4SCMHelper.class.getName(), isNewBalance ? "cal_bal" : "cal_balance",
                select, filter.toArray(), null).groupBy(dims.toArray(new String[0])).max("baseqty").sum("actualcost").finish();
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        for (Row row : balances) {
            qty = qty.add(row.getBigDecimal("baseqty"));
            cost = row.getBigDecimal("actualcost") == null ? cost : cost.add(row.getBigDecimal("actualcost"));
        }
        // Zero quantity yields null so the next source is tried; quantity 4 and cost 10 give
        // 2.5000000000, stripped to 2.5.
        return qty.signum() == 0 ? null : cost.divide(qty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static BigDecimal getLatestInPrice(Map<String, Object> param) {
        QFilter filter = new QFilter("calorg", "=", param.get("calorg"));
        filter.and("entry.material", "=", param.get("material"));
        filter.and("calbilltype", "=", "IN");
        filter.and("billstatus", "=", "C");
        // Records with zero quantity are skipped so a unit cost with no quantity behind it is
        // never used.
        filter.and("entry.baseqty", "!=", 0);
        if (param.get("date") != null) {
            filter.and("bookdate", "<=", param.get("date"));
        }
        // Rows are sorted ascending by bookdate and the last one is taken; among equal dates it is
        // the last returned.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("cal_costrecord", "bookdate,entry.unitactualcost as price", filter.toArray(), "bookdate"));
        return rows.isEmpty() ? null : rows.get(rows.size() - 1).getBigDecimal("price").stripTrailingZeros();
    }

}
