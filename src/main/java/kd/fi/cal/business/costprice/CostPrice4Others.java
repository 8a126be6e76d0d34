package kd.fi.cal.business.costprice;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/** Cost prices from the enabled price schemes. */
public class CostPrice4Others {
    public Map<Object, Map<String, Object>> getPriceFromEntryParmsMap(Map<Object, Map<String, Object>> params, QFilter schemeFilter) {
        throw new UnsupportedOperationException("GAPS §8");
    }
}
