package kd.fi.cal.common.helper;

import java.util.Map;
import java.util.Set;

/** Field mappings between cost-accounting fields and business-bill fields. */
public class CalFieldMapHelper {
    public Map<String, Map<String, String>> getBillFields(Set<String> billTypes) {
        throw new UnsupportedOperationException("GAPS §8");
    }

    public Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes) {
        throw new UnsupportedOperationException("GAPS §8");
    }
}
