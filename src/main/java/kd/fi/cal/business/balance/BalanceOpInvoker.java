/*
 * Each cost record id is queried as entry rows, which yields the set of balance keys (costing org,
 * then the balance dimensions without cost element and sub-element). The audited records of the
 * same cost accounts and materials are then queried and summed per key. For each key, the current
 * balance rows are loaded and overwritten with those sums. Under the new balance model (cal_bal)
 * there is one row per cost element pair. Otherwise (cal_balance) there is one header with one
 * entry per pair. CalBalanceModelHelper decides which model applies.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * Keeps the current balances (endperiod 999999) in step with the cost records: every balance key
 * that the given records touch is recomputed from all audited cost records of that key, quantity
 * and actual cost in less out, per cost element and sub-element.
 */
public class BalanceOpInvoker {
    private static final Log logger = LogFactory.getLog(BalanceOpInvoker.class);
    /**
     * Marks a balance row as the current one in the endperiod field; CostPrice4SCMHelper reads
     * current balances through the same value.
     */
    public static final int CURRENT_PERIOD = 999999;

    public void invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, String option) {
        // Null or empty input returns before any query, so nothing is loaded or saved.
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        // The calorg at index 0 gives keys in the order calorg, costaccount, storageorgunit and so
        // on; the key filter and newBalance both read a key by its position in this list.
        List<String> dims = new ArrayList<>(new BalanceDimFieldParser().getBalanceFields(true, true));
        dims.add(0, "calorg");
        // calorg and costaccount are header fields and the other dimensions are entry fields
        // aliased to their bare names, so row.get(dim) works for every dimension; for example,
        // "material" becomes "entry.material as material".
        String select = dims.stream().map(f -> "calorg".equals(f) || "costaccount".equals(f) ? f : "entry." + f + " as " + f)
                .collect(Collectors.joining(",")) + ",entry.baseunit as baseunit,entry.costelement as costelement,"
                + "entry.costsubelement as costsubelement,calbilltype,bookdate,entry.baseqty as baseqty,entry.actualcost as actualcost";
        Set<List<Object>> keys = new HashSet<>();
        Set<Object> costAccounts = new HashSet<>();
        Set<Object> materials = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", select, new QFilter("id", "in", costRecordIds).toArray())) {
            keys.add(key(row, dims));
            costAccounts.add(row.get("costaccount"));
            materials.add(row.get("material"));
        }
        // Account and material are filtered separately, so this query can return combinations the
        // given records never touched; with A/M1 and B/M2 given, rows of A/M2 also come back and
        // are skipped by the key check below.
        QFilter filter = new QFilter("costaccount", "in", costAccounts);
        filter.and("entry.material", "in", materials);
        filter.and("billstatus", "=", "C");
        Map<List<Object>, BigDecimal> qtys = new HashMap<>();
        Map<List<Object>, Map<List<Object>, BigDecimal>> costs = new HashMap<>();
        Map<List<Object>, DynamicObject> firstRows = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", select, filter.toArray())) {
            List<Object> key = key(row, dims);
            if (!keys.contains(key)) {
                continue;
            }
            // OUT rows count negative and every other bill type positive; IN 10 then OUT 4 gives a
            // quantity of 6.
            BigDecimal sign = "OUT".equals(row.getString("calbilltype")) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            // The quantity sums every entry row of the key, whatever its cost element.
            qtys.merge(key, row.getBigDecimal("baseqty").multiply(sign), BigDecimal::add);
            costs.computeIfAbsent(key, k -> new LinkedHashMap<>()).merge(elementKey(row, "costelement", "costsubelement"),
                    row.getBigDecimal("actualcost").multiply(sign), BigDecimal::add);
            // Keeps the row with the earliest bookdate; on equal dates the row kept first stays.
            // newBalance takes its base unit and period from this row.
            firstRows.merge(key, row, (a, b) -> a.getDate("bookdate").after(b.getDate("bookdate")) ? b : a);
        }
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        for (List<Object> key : keys) {
            QFilter keyFilter = new QFilter("endperiod", "=", CURRENT_PERIOD);
            for (int i = 0; i < dims.size(); i++) {
                keyFilter.and(dims.get(i), "=", key.get(i));
            }
            String entity = isNewBalance ? "cal_bal" : "cal_balance";
            DynamicObject[] balances = BusinessDataServiceHelper.load(entity, "id", keyFilter.toArray());
            // A key whose records are all unaudited has no sums, so it gets quantity zero and no
            // element costs.
            BigDecimal qty = qtys.getOrDefault(key, BigDecimal.ZERO);
            Map<List<Object>, BigDecimal> elementCosts = costs.getOrDefault(key, new HashMap<>());
            // Elements already stored but no longer in the sums are kept and set to cost zero;
            // every element row gets the same total quantity of the key.
            if (isNewBalance) {
                Map<List<Object>, DynamicObject> rows = new LinkedHashMap<>();
                for (DynamicObject balance : balances) {
                    rows.put(elementKey(balance, "costelement", "costsubelement"), balance);
                }
                for (List<Object> element : elementCosts.keySet()) {
                    rows.computeIfAbsent(element, e -> newBalance(entity, dims, key, firstRows.get(key), e));
                }
                rows.forEach((element, row) -> {
                    row.set("baseqty_bal", qty);
                    row.set("actualcost_bal", elementCosts.getOrDefault(element, BigDecimal.ZERO));
                });
                SaveServiceHelper.save(rows.values().toArray(new DynamicObject[0]));
            } else if (balances.length > 0 || firstRows.containsKey(key)) {
                // Only the first loaded header is updated.
                DynamicObject balance = balances.length > 0 ? balances[0] : newBalance(entity, dims, key, firstRows.get(key), null);
                balance.set("periodendqty", qty);
                Map<List<Object>, DynamicObject> rows = new LinkedHashMap<>();
                for (DynamicObject entry : balance.getDynamicObjectCollection("entryentity")) {
                    rows.put(elementKey(entry, "costelement", "costsubelement"), entry);
                }
                for (List<Object> element : elementCosts.keySet()) {
                    rows.computeIfAbsent(element, e -> {
                        DynamicObject entry = balance.getDynamicObjectCollection("entryentity").addNew();
                        entry.set("costelement", e.get(0));
                        entry.set("costsubelement", e.get(1));
                        return entry;
                    });
                }
                // Entries whose element has no sum are set to zero rather than removed.
                rows.forEach((element, entry) -> entry.set("sub_periodendactualcost", elementCosts.getOrDefault(element, BigDecimal.ZERO)));
                SaveServiceHelper.save(new DynamicObject[]{balance});
            }
        }
        logger.info("BalanceOpInvoker 更新余额 costRecordIds==>{}, keys==>{}", costRecordIds, keys.size());
    }

    private static List<Object> key(DynamicObject row, List<String> dims) {
        // The values follow dims order, and list equality makes two rows with equal dimension
        // values share one key.
        return dims.stream().map(row::get).collect(Collectors.toList());
    }

    private static List<Object> elementKey(DynamicObject row, String element, String subElement) {
        return List.of(row.getLong(element), row.getLong(subElement));
    }

    /** A current balance row of that key, first booked in the period of the key's earliest cost record. */
    private static DynamicObject newBalance(String entity, List<String> dims, List<Object> key, DynamicObject first, List<Object> element) {
        DynamicObject balance = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < dims.size(); i++) {
            balance.set(dims.get(i), key.get(i));
        }
        if (element != null) {
            balance.set("costelement", element.get(0));
            balance.set("costsubelement", element.get(1));
        }
        balance.set("baseunit", first == null ? 0L : first.get("baseunit"));
        // The cost account id is read by its position in dims to find the account's calculation
        // policy; a missing account gives policy 0.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(key.get(dims.indexOf("costaccount")), "cal_bd_costaccount");
        balance.set("calpolicy", costAccount == null ? 0L : costAccount.get("calpolicy_id"));
        Calendar bookdate = Calendar.getInstance();
        bookdate.setTime(first == null || first.getDate("bookdate") == null ? new Date() : first.getDate("bookdate"));
        // Calendar.MONTH is zero-based, hence the +1: March of year Y gives Y * 100 + 3. With no
        // first row or bookdate, the current date is used.
        balance.set("period", bookdate.get(Calendar.YEAR) * 100 + bookdate.get(Calendar.MONTH) + 1);
        balance.set("endperiod", CURRENT_PERIOD);
        return balance;
    }
}
