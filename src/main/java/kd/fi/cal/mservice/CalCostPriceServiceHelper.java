package kd.fi.cal.mservice;

import java.util.List;
import java.util.Map;

/** Checks and writes the prices that other modules give to cost records. */
public class CalCostPriceServiceHelper {
    public Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList) {
        throw new UnsupportedOperationException("GAPS §8");
    }

    public void updateCalCostRecord(List<Map<String, Object>> paramList) {
        throw new UnsupportedOperationException("GAPS §8");
    }
}
