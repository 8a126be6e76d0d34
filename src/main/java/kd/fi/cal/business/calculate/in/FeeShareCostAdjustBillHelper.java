package kd.fi.cal.business.calculate.in;

import java.util.Map;
import java.util.Set;

/** Creates cost adjustment bills for fee shares and fee estimates. */
public class FeeShareCostAdjustBillHelper {
    private final Set<Map<String, Object>> params;
    private final boolean isFeeShare;

    public FeeShareCostAdjustBillHelper(Set<Map<String, Object>> params) {
        this(params, true);
    }

    public FeeShareCostAdjustBillHelper(Set<Map<String, Object>> params, boolean isFeeShare) {
        this.params = params;
        this.isFeeShare = isFeeShare;
    }

    public void createBill() {
        throw new UnsupportedOperationException("GAPS §7");
    }

    public Set<Long> getAdjustBillIds() {
        throw new UnsupportedOperationException("GAPS §7");
    }
}
