/*
 * getBalanceDataSet yields the period's balance rows. getMatCostInfoDataSet turns those rows into
 * negated expected standard costs. createDiffBill sums allDataSet per group key and cost element.
 * When that set holds the balance rows together with their negated expected costs, each sum is the
 * stored standard cost minus the expected one. Subclasses change only getBillEntity.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Repairs standard cost: finds the balance rows of a period whose standard cost differs from
 * quantity times the current standard cost (cad_matcostinfo of the cost account's cost type), and
 * books each group's difference, spread over its balance rows by quantity, on one bill: a cost
 * adjustment bill here, a standard cost difference bill in NewRepairStandardCostHelper.
 */
public class RepairStandardCostHelper {
    /**
     * These amount columns and id are never copied onto bill entries.
     */
    private static final String[] AMOUNTS = {"periodendqty", "periodendstandardcost", "unitstandardcost"};

    public RepairStandardCostHelper(Long calorgId) {
    }

    protected String getBillEntity() {
        return "cal_costadjustbill";
    }

    /** Balance rows valid at the period: id, the allocation dimensions (or allDims), costelement, costsubelement and the amounts. */
    public DataSet getBalanceDataSet(Long costaccountId, DynamicObject period, Set<Long> calrangeIds, Set<Long> materialIds, QFilter balanceFilter,
            Long calorgId, Set<Long> storageOrgIds, Set<String> allocDimKeyCols, String allDims) {
        // Encodes year and period as an integer so that comparison follows period order. A row is
        // current when it starts at or before that period and ends after it.
        int periodInt = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        filter.and("calorg", "=", calorgId);
        filter.and("period", "<=", periodInt);
        filter.and("endperiod", ">", periodInt);
        // A null or empty material set means all materials.
        if (materialIds != null && !materialIds.isEmpty()) {
            filter.and("material", "in", materialIds);
        }
        // The comma list allDims is used only when no allocation dimensions are given. Material is
        // always added, and the LinkedHashSet keeps the order while dropping duplicates.
        Set<String> dims = new LinkedHashSet<>(allocDimKeyCols == null || allocDimKeyCols.isEmpty()
                ? Arrays.asList(allDims.split(",")) : allocDimKeyCols);
        dims.add("material");
        boolean isNew = CalBalanceModelHelper.isNewBalance();
        // Both models produce the same output names: the new model's flat columns, or the old
        // model's entry columns under aliases.
        String select = "id," + String.join(",", dims) + (isNew ? ",costelement,costsubelement,baseqty_bal as periodendqty,standardcost_bal as periodendstandardcost"
                : ",entryentity.costelement as costelement,entryentity.costsubelement as costsubelement,periodendqty,"
                + "entryentity.sub_periodendstandardcost as periodendstandardcost");
        DataSet balances = QueryServiceHelper.queryDataSet(getClass().getName(), isNew ? "cal_bal" : "cal_balance", select, filter.toArray(), null);
        // Strips each "x as " and the entryentity prefix so the second select refers to the output
        // names. It also adds the unit standard cost, which is 0 when quantity is 0. Example: cost
        // 50 over qty 10 gives 5.
        return balances.select(select.replaceAll("[^,]* as ", "").replace("entryentity.", "")
                + ",case when periodendqty = 0 then 0 else periodendstandardcost / periodendqty end as unitstandardcost");
    }

    /** The balance rows' columns with the negated current standard cost (quantity times unit cost); rows with none net to no difference. */
    public DataSet getMatCostInfoDataSet(Long calorgId, Set<Long> materialIds, DynamicObject period, Long costaccountId, QFilter costFilter,
            Set<Long> storageOrgIds, DataSet balanceDataSet, String groupFields) {
        // Expected unit costs come from cad_matcostinfo rows of the cost account's cost type.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costaccountId, "cal_bd_costaccount");
        DataSet costInfo = QueryServiceHelper.queryDataSet(getClass().getName(), "cad_matcostinfo", "material,costelement,costsubelement,unitcost",
                new QFilter("costtype", "=", costAccount.getLong("costtype")).toArray(), null);
        String[] fields = balanceDataSet.getRowMeta().getFieldNames();
        // The left join keeps every balance row; a row with no matching cost row gets a null
        // unitcost.
        DataSet joined = balanceDataSet.join(costInfo, JoinType.LEFT).on("material", "material").on("costelement", "costelement")
                .on("costsubelement", "costsubelement").select(fields, new String[]{"unitcost"}).finish();
        // Standard cost becomes -(qty × unitcost), or the negated stored cost when unitcost is
        // null. A null unitcost therefore cancels out against its balance row. Quantity and unit
        // cost become 0. Example: qty 10 at unit cost 4 gives -40, and with a stored cost of 45
        // the sum is 5.
        return joined.select(Arrays.stream(fields).map(f -> "periodendstandardcost".equals(f)
                ? "coalesce(-(periodendqty * unitcost), -periodendstandardcost) as periodendstandardcost"
                : "periodendqty".equals(f) || "unitstandardcost".equals(f) ? "0 as " + f : f).toArray(String[]::new));
    }

    /** One bill of the non-zero group differences of allDataSet, each spread over the group's balance rows by quantity. */
    public void createDiffBill(DataSet balanceDataSet, DataSet allDataSet, Long calorgId, Long costaccountId, Date date, String groupFields) {
        // The group key is groupFields plus cost element and subelement. The key lists compare by
        // value.
        List<String> keys = new ArrayList<>(Arrays.asList(groupFields.split(",")));
        keys.add("costelement");
        keys.add("costsubelement");
        Map<List<Object>, BigDecimal> diffs = new HashMap<>();
        // The summed standard cost per key is that group's difference.
        for (Row row : allDataSet.groupBy(keys.toArray(new String[0])).sum("periodendstandardcost").finish()) {
            diffs.put(keys.stream().map(row::get).collect(Collectors.toList()), row.getBigDecimal("periodendstandardcost"));
        }
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : balanceDataSet) {
            groups.computeIfAbsent(keys.stream().map(row::get).collect(Collectors.toList()), k -> new ArrayList<>()).add(row);
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(getBillEntity());
        groups.forEach((key, rows) -> {
            // The difference is negated, so a stored excess of 5 becomes an adjustment of -5. A
            // key missing from diffs gives zero, and its group is skipped.
            BigDecimal diff = diffs.getOrDefault(key, BigDecimal.ZERO).negate();
            BigDecimal qty = rows.stream().map(r -> r.getBigDecimal("periodendqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal left = diff;
            // Rows share the difference by quantity at 2 decimals, and the last row takes the
            // remainder so the entries add up exactly. With zero total quantity the first row
            // takes it all. Example: -5 over quantities 1 and 2 gives -1.67, then -3.33.
            for (int i = 0; i < rows.size() && diff.signum() != 0; i++) {
                Row row = rows.get(i);
                BigDecimal amount = i == rows.size() - 1 ? left : qty.signum() == 0 ? (i == 0 ? diff : BigDecimal.ZERO)
                        : diff.multiply(row.getBigDecimal("periodendqty")).divide(qty, 2, RoundingMode.HALF_UP);
                left = left.subtract(amount);
                // A share that rounds to zero adds no entry.
                if (amount.signum() != 0) {
                    DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                    // Copies dimensions, material, cost element and subelement onto the entry by
                    // column name.
                    for (String field : balanceDataSet.getRowMeta().getFieldNames()) {
                        if (!Arrays.asList(AMOUNTS).contains(field) && !"id".equals(field)) {
                            entry.set(field, row.get(field));
                        }
                    }
                    entry.set("balanceid", row.getLong("id"));
                    entry.set("adjustamt", amount);
                }
            }
        });
        // With no entries, no bill is saved and no bill number is consumed.
        if (bill.getDynamicObjectCollection("entryentity").isEmpty()) {
            return;
        }
        // The bill is saved at status "C", with book date and business date both set to the given
        // date.
        bill.set("billno", new BillNoHelper().getBillNo(getBillEntity()));
        bill.set("billstatus", "C");
        bill.set("calorg", calorgId);
        bill.set("costaccount", costaccountId);
        bill.set("bookdate", date);
        bill.set("bizdate", date);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
