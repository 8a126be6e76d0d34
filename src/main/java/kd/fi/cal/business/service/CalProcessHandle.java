/*
 * Resolves the action name to an ActionEnum and dispatches inside one required transaction.
 * Re-estimate goes to reestimate, un-re-estimate to the cost-adjust delete service, write-offs to
 * an SQL update of verified quantity, and the rest to syncCostRecords. syncCostRecords looks up
 * each bill's cost record by bill id and entity name and creates missing ones through
 * newCostRecord. After audit or unaudit it passes the saved record ids to the balance update. A
 * runtime exception marks the transaction for rollback before it is rethrown.
 */
package kd.fi.cal.business.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.calculate.in.FeeShareCostAdjustBillHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalFieldMapHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Handles one bill-sync action on the cost records: submit and audit create a bill's cost record
 * (fields through the mapping setting; "entry.x" maps to an entry field), unaudit takes it back
 * to saved, unsubmit deletes it, and the balances follow; re-estimates of payable bills create or
 * remove purchase-estimate adjustment bills; write-offs add their verified quantity.
 */
public class CalProcessHandle {
    private final String actionName;
    private final DynamicObject[] bizBills;

    /**
     * params is not stored; only the action name and the bills are kept.
     */
    public CalProcessHandle(String actionName, Map params, DynamicObject[] bizBills) {
        this.actionName = actionName;
        this.bizBills = bizBills;
    }

    public void handle() {
        // The name lookup runs before the empty-bills check, so an unrecognized name throws
        // IllegalArgumentException even when there are no bills.
        ActionEnum action = Arrays.stream(ActionEnum.values()).filter(a -> a.getValue().equals(actionName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown bill sync action " + actionName));
        if (bizBills == null || bizBills.length == 0) {
            return;
        }
        // Each action is all or nothing: a failure rolls back what it wrote so far.
        try (TXHandle tx = TX.required()) {
            try {
                handle(action);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private void handle(ActionEnum action) {
        if (action == ActionEnum.REESTIMATE) {
            reestimate();
        } else if (action == ActionEnum.UN_REESTIMATE) {
            Set<Long> apIds = new HashSet<>();
            // Collects the ids of all given bills and passes them to the delete service in a
            // single call.
            Arrays.stream(bizBills).forEach(bill -> apIds.add(bill.getLong("id")));
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostAdjustDeleteService", "deleteCostAdjust", apIds);
        } else if (action == ActionEnum.PUR_WRITEOFF || action == ActionEnum.SALE_WRITEOFF || action == ActionEnum.MATERIALWRITEOFF) {
            for (DynamicObject record : bizBills) {
                // Sends one parameter row per bill, so element 0 is that row's update count. A
                // count of 0 means no cost record entry carries the business entry id, and the
                // whole action fails. Example: verifyqty 5 on an entry at 2 leaves 7.
                if (DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecord_entry set fverifyqty = fverifyqty + ? where fbizbillentryid = ?",
                        Collections.singletonList(new Object[]{record.getBigDecimal("verifyqty"), record.getLong("billentryid")}))[0] == 0) {
                    throw noCostRecord(record.getLong("billentryid"));
                }
            }
        } else {
            syncCostRecords(action);
        }
    }

    private void syncCostRecords(ActionEnum action) {
        // The first bill's type is used for every bill in the batch, both for the field map and
        // for the record lookup.
        String billType = bizBills[0].getDynamicObjectType().getName();
        // A bill type without a mapping gives an empty map, so new records get only the fixed
        // fields set in newCostRecord.
        Map<String, String> fields = new CalFieldMapHelper().getBillFields(Collections.singleton(billType)).getOrDefault(billType, Collections.emptyMap());
        Set<Long> changed = new HashSet<>();
        for (DynamicObject bill : bizBills) {
            QFilter filter = new QFilter("bizbillid", "=", bill.getLong("id"));
            filter.and("bizentityobject", "=", billType);
            DynamicObject[] found = BusinessDataServiceHelper.load("cal_costrecord", "id,billstatus", filter.toArray());
            // Unsubmit deletes by the same filter whether or not a record was found. Nothing is
            // saved, and nothing is added to changed.
            if (action == ActionEnum.UN_SUBMIT) {
                DeleteServiceHelper.delete("cal_costrecord", filter.toArray());
                continue;
            }
            // Unaudit without a record is skipped, while submit or audit without one creates it.
            if (found.length == 0 && action == ActionEnum.UN_AUDIT) {
                continue;
            }
            DynamicObject record = found.length > 0 ? found[0] : newCostRecord(bill, billType, fields);
            // Resubmitting an existing record leaves its status untouched; otherwise audit sets
            // "C" and every other action sets "A". Example: a first audit creates the record
            // directly at "C", and an unaudit sets it back to "A".
            if (action != ActionEnum.SUBMIT || found.length == 0) {
                record.set("billstatus", action == ActionEnum.AUDIT ? "C" : "A");
            }
            SaveServiceHelper.save(new DynamicObject[]{record});
            changed.add(record.getLong("id"));
        }
        if (action == ActionEnum.AUDIT || action == ActionEnum.UN_AUDIT) {
            // Balances are refreshed only for audit and unaudit, over every record saved in this
            // call.
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(changed, null);
        }
    }

    /**
     * Non-entry mappings copy the bill header field named by the mapping value. For an "entry."
     * mapping, the value's segment before the first dot names the bill's entry collection, and the
     * last one seen wins. Each bill entry then gets one record entry, and the mapped field names
     * lose their prefixes. Example: entry.baseqty to billentry.qty copies the entry's qty into
     * baseqty.
     */
    private static DynamicObject newCostRecord(DynamicObject bill, String billType, Map<String, String> fields) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        record.set("bizbillid", bill.getLong("id"));
        record.set("bizentityobject", billType);
        record.set("billno", bill.getString("billno"));
        String entryKey = null;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getKey().startsWith("entry.")) {
                entryKey = field.getValue().split("\\.")[0];
            } else {
                record.set(field.getKey(), bill.get(field.getValue()));
            }
        }
        // Takes the first cost account of the record's calorg, which only a mapping sets. If there
        // is none, KDBizException rolls back the action.
        DynamicObject costAccount = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter("calorg", "=", record.getLong("calorg")).toArray())
                .stream().findFirst().orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("核算组织%s没有成本账簿",
                        "CalProcessHandle_1", "fi-cal-business"), record.getLong("calorg"))));
        record.set("costaccount", costAccount.getLong("id"));
        // With no entry mapping, the record gets no entries.
        for (DynamicObject bizEntry : entryKey == null ? new DynamicObject[0] : bill.getDynamicObjectCollection(entryKey).toArray(new DynamicObject[0])) {
            DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
            entry.set("bizbillentryid", bizEntry.getLong("id"));
            fields.forEach((cal, biz) -> {
                if (cal.startsWith("entry.")) {
                    entry.set(cal.substring(6), bizEntry.get(biz.substring(biz.indexOf('.') + 1)));
                }
            });
        }
        return record;
    }

    /** Purchase-estimate adjustment bills: per cost account, the payable amount less the cost record entry's actual cost. */
    private void reestimate() {
        // The first pass gathers every source entry id so that the cost record entries load in a
        // single call.
        Set<Long> bizEntryIds = new HashSet<>();
        for (DynamicObject ap : bizBills) {
            ap.getDynamicObjectCollection("entry").forEach(e -> bizEntryIds.add(e.getLong("e_srcbillentryid")));
        }
        Map<Long, DynamicObject> recordEntries = FeeShareCostAdjustBillHelper.getCostRecordEntries(bizEntryIds);
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject ap : bizBills) {
            for (DynamicObject apEntry : ap.getDynamicObjectCollection("entry")) {
                // Every payable entry must match a cost record entry through e_srcbillentryid,
                // otherwise the whole action fails.
                DynamicObject recordEntry = recordEntries.get(apEntry.getLong("e_srcbillentryid"));
                if (recordEntry == null) {
                    throw noCostRecord(apEntry.getLong("e_srcbillentryid"));
                }
                // Example: a payable amount of 120 against an actual cost of 100 adds an
                // adjustment entry of 20. Equal amounts add nothing.
                BigDecimal amount = apEntry.getBigDecimal("e_amount").subtract(recordEntry.getBigDecimal("actualcost"));
                if (amount.signum() != 0) {
                    // Creates one adjustment bill per cost account on first need. The
                    // LinkedHashMap keeps creation order for saving.
                    DynamicObject entry = FeeShareCostAdjustBillHelper.addAdjustEntry(bills.computeIfAbsent(recordEntry.getLong("costaccount"),
                            k -> FeeShareCostAdjustBillHelper.newAdjustBill(recordEntry, CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue())),
                            recordEntry, amount);
                    entry.set("srcbillid", ap.getLong("id"));
                    entry.set("srcbillentity", "ap_busbill");
                }
            }
        }
        // All bills are saved in one call; if there are no non-zero differences the array is
        // empty.
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
    }

    private static KDBizException noCostRecord(long bizEntryId) {
        return new KDBizException(String.format(ResManager.loadKDString("业务单据分录%s没有核算成本记录", "CalProcessHandle_0", "fi-cal-business"), bizEntryId));
    }
}
