package kd.fi.cal.business.balance;

import java.util.Set;

/** Keeps the current balances in step with the cost records. */
public class BalanceOpInvoker {
    public void invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, String option) {
        throw new UnsupportedOperationException("GAPS §2");
    }
}
