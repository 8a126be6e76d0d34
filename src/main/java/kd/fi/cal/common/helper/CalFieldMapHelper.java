package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The field mapping setting (cal_fieldmapsetting): per business bill type, cost-accounting field to business-bill field. */
public class CalFieldMapHelper {
    /** Per bill type: cost-accounting field to business-bill field. */
    public Map<String, Map<String, String>> getBillFields(Set<String> billTypes) {
        return read(billTypes, false);
    }

    /** Per bill type: business-bill field to cost-accounting field. */
    public Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes) {
        return read(billTypes, true);
    }

    /**
     * A bill type with no rows is absent from the result rather than mapped to an empty map.
     */
    private Map<String, Map<String, String>> read(Set<String> billTypes, boolean byBizField) {
        Map<String, Map<String, String>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_fieldmapsetting", "billtype,entryentity.calfield as calfield,entryentity.bizfield as bizfield",
                new QFilter("billtype", "in", billTypes).toArray())) {
            // When two rows give the same key, the last row read wins. In getBizBillFields this
            // means a business field mapped to two cost fields keeps only one.
            map.computeIfAbsent(row.getString("billtype"), k -> new HashMap<>()).put(row.getString(byBizField ? "bizfield" : "calfield"),
                    row.getString(byBizField ? "calfield" : "bizfield"));
        }
        return map;
    }
}
