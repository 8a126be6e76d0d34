package kd.fi.cal.business.costprice;

import java.util.Map;

/** Cost prices without price schemes. */
public class CostPrice4SCMHelper {
    public Map<Object, Map<String, Object>> getCostPriceFromMap4SCM(Map<Object, Map<String, Object>> params) {
        throw new UnsupportedOperationException("GAPS §8");
    }

    public Map<Object, Map<String, Object>> getCostPriceFromMap4ExtSys(String priceObject, Map<Object, Map<String, Object>> params) {
        throw new UnsupportedOperationException("GAPS §8");
    }
}
