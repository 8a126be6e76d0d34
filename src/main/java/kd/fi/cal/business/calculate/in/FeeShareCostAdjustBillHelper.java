/*
 * createBill parses the entry ids of all lines and loads their cost record entries in one query.
 * It then adds one adjustment entry per line to the bill of that entry's cost account and saves
 * all bills together. After the save it collects the bill ids. The static methods build bills and
 * entries from any record entry row returned by getCostRecordEntries.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * Creates audited cost adjustment bills for fee lines: each line ("bizbillentryid", "amount",
 * "srcbillid", "srcbillentity") adds its amount to the cost record entry of that business-bill
 * entry; one bill per cost account. A line with no cost record is an error.
 */
public class FeeShareCostAdjustBillHelper {
    private final Set<Map<String, Object>> params;
    private final boolean isFeeShare;
    /**
     * Filled only by createBill after saving; empty before it runs.
     */
    private final Set<Long> adjustBillIds = new HashSet<>();

    public FeeShareCostAdjustBillHelper(Set<Map<String, Object>> params) {
        // Lines default to fee sharing; false marks the bills as fee estimates.
        this(params, true);
    }

    public FeeShareCostAdjustBillHelper(Set<Map<String, Object>> params, boolean isFeeShare) {
        this.params = params;
        this.isFeeShare = isFeeShare;
    }

    public void createBill() {
        // Ids go through toString, so Long, Integer or numeric String values all parse.
        Set<Long> bizEntryIds = params.stream().map(p -> Long.valueOf(p.get("bizbillentryid").toString())).collect(Collectors.toSet());
        Map<Long, DynamicObject> recordEntries = getCostRecordEntries(bizEntryIds);
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        String createType = (isFeeShare ? CostAdjustBilCreateTypeEnum.FEE_SHARE : CostAdjustBilCreateTypeEnum.FEE_ESTIMATE).getValue();
        for (Map<String, Object> param : params) {
            Long bizEntryId = Long.valueOf(param.get("bizbillentryid").toString());
            DynamicObject recordEntry = recordEntries.get(bizEntryId);
            // The check runs before any save, so one line without a cost record saves none of the
            // bills.
            if (recordEntry == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("业务单据分录%s没有核算成本记录", "FeeShareCostAdjustBillHelper_0",
                        "fi-cal-business"), bizEntryId));
            }
            // Bills follow the first-seen order of cost accounts; three lines, two on account A
            // and one on B, give two bills, A's with two entries.
            DynamicObject bill = bills.computeIfAbsent(recordEntry.getLong("costaccount"), k -> newAdjustBill(recordEntry, createType));
            DynamicObject entry = addAdjustEntry(bill, recordEntry, new BigDecimal(param.get("amount").toString()));
            entry.set("srcbillid", param.get("srcbillid"));
            entry.set("srcbillentity", param.get("srcbillentity"));
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        // Ids are read after the save, when the saved bills carry them.
        bills.values().forEach(bill -> adjustBillIds.add(bill.getLong("id")));
    }

    public Set<Long> getAdjustBillIds() {
        return adjustBillIds;
    }

    /** The cost record entries of those business-bill entries, with the header's org and account and the entry's dimensions. */
    public static Map<Long, DynamicObject> getCostRecordEntries(Set<Long> bizEntryIds) {
        Set<String> dims = entryDims();
        // Header org and account come in with the entry id aliased as entryid, which
        // addAdjustEntry links back to, and the entry dimensions under their bare names.
        String select = "calorg,costaccount,entry.id as entryid,entry.bizbillentryid as bizbillentryid,entry.actualcost as actualcost,"
                + dims.stream().map(f -> "entry." + f + " as " + f).collect(Collectors.joining(","));
        Map<Long, DynamicObject> entries = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", select, new QFilter("entry.bizbillentryid", "in", bizEntryIds).toArray())) {
            // When several cost record entries carry one business entry id, the last one returned
            // is kept.
            entries.put(row.getLong("bizbillentryid"), row);
        }
        return entries;
    }

    /** A new audited cost adjustment bill of the record entry's org and cost account, booked today. */
    public static DynamicObject newAdjustBill(DynamicObject recordEntry, String createType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        bill.set("billno", new BillNoHelper().getBillNo("cal_costadjustbill"));
        // Status C makes the bill audited when it is created, so the audited-only queries
        // elsewhere pick it up.
        bill.set("billstatus", "C");
        bill.set("calorg", recordEntry.getLong("calorg"));
        bill.set("costaccount", recordEntry.getLong("costaccount"));
        // Book and business dates are the start of the current day by server time.
        bill.set("bookdate", DateUtils.getDayStartTime(TimeServiceHelper.now()));
        bill.set("bizdate", DateUtils.getDayStartTime(TimeServiceHelper.now()));
        bill.set("createtype", createType);
        return bill;
    }

    /** An entry carrying the record entry's dimensions and the amount. */
    public static DynamicObject addAdjustEntry(DynamicObject bill, DynamicObject recordEntry, BigDecimal amount) {
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        for (String dim : entryDims()) {
            entry.set(dim, recordEntry.get(dim));
        }
        entry.set("costrecordentryid", recordEntry.getLong("entryid"));
        entry.set("adjustamt", amount);
        return entry;
    }

    private static Set<String> entryDims() {
        // The cost account is removed because the bill header carries it, and baseunit is added so
        // entries keep the record's unit.
        Set<String> dims = new BalanceDimFieldParser().getBalanceFields(false, false);
        dims.remove("costaccount");
        dims.add("baseunit");
        return dims;
    }
}
