package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/** The effect of auditing cost update apply bills on the balances. */
public class CostUpdateApplyBillAuditHelper {
    public void exeAudit(DynamicObject[] bills) {
        throw new UnsupportedOperationException("GAPS §9");
    }
}
