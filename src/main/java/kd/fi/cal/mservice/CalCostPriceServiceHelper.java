/*
 * Checks and applies price changes that arrive as maps keyed by a business-bill entry id. Both
 * public methods first load, in one query, the cost record entries whose bizbillentryid is among
 * the params' ids, indexed by that id. They then walk the params in order. The check reports
 * entries that have no record or have a voucher, while the update skips entries with no record and
 * writes both cost columns in one batch. The update itself never looks at isvoucher.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Checks and writes the prices that other modules set on business-bill entries: each param names
 * the entry ("bizbillentryid") and its new unit price ("price").
 */
public class CalCostPriceServiceHelper {

    /** "success" false with "message" listing the entries that have no cost record or whose record has a voucher. */
    public Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList) {
        // The id may be any value whose toString is a long, such as 123 or "123". Anything else
        // throws NumberFormatException.
        Map<Long, DynamicObject> records = getRecordEntries(paramList);
        List<String> messages = new ArrayList<>();
        for (Map<String, Object> param : paramList) {
            DynamicObject record = records.get(Long.valueOf(param.get("bizbillentryid").toString()));
            if (record == null) {
                messages.add(String.format(ResManager.loadKDString("业务单据分录%s没有核算成本记录", "CalCostPriceServiceHelper_0", "fi-cal-mservice"),
                        param.get("bizbillentryid")));
            } else if (record.getBoolean("isvoucher")) {
                messages.add(String.format(ResManager.loadKDString("核算成本记录%s已生成凭证", "CalCostPriceServiceHelper_1", "fi-cal-mservice"),
                        record.getString("billno")));
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        // An empty param list gives success true with an empty message list.
        result.put("success", messages.isEmpty());
        result.put("message", messages);
        return result;
    }

    /** Writes unit cost and actual cost (unit cost times quantity) on the cost record entries. */
    public void updateCalCostRecord(List<Map<String, Object>> paramList) {
        Map<Long, DynamicObject> records = getRecordEntries(paramList);
        List<Object[]> updates = new ArrayList<>(paramList.size());
        for (Map<String, Object> param : paramList) {
            DynamicObject record = records.get(Long.valueOf(param.get("bizbillentryid").toString()));
            if (record != null) {
                BigDecimal price = new BigDecimal(param.get("price").toString());
                // Actual cost is price times the record's base quantity, so price 2.5 on base
                // quantity 4 writes unit cost 2.5 and actual cost 10.0. The row is addressed by
                // the cost record's entry id, not the business entry id.
                updates.add(new Object[]{price, price.multiply(record.getBigDecimal("baseqty")), record.getLong("entryid")});
            }
        }
        // Nothing is sent to the database when no param matched a record.
        if (!updates.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "update t_cal_calcostrecord_entry set funitactualcost = ?, factualcost = ? where fentryid = ?", updates);
        }
    }

    private Map<Long, DynamicObject> getRecordEntries(List<Map<String, Object>> paramList) {
        Set<Long> ids = paramList.stream().map(p -> Long.valueOf(p.get("bizbillentryid").toString())).collect(Collectors.toSet());
        Map<Long, DynamicObject> records = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "billno,isvoucher,entry.id as entryid,entry.bizbillentryid as bizbillentryid,"
                + "entry.baseqty as baseqty", new QFilter("entry.bizbillentryid", "in", ids).toArray())) {
            // If several cost record entries point at the same business entry, the last row
            // returned wins, so only that one is checked or updated.
            records.put(row.getLong("bizbillentryid"), row);
        }
        return records;
    }
}
