package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/** Reduced copies of business bills for the bill-sync queue. */
public class SyncSimpleDycHelper {
    public DynamicObject[] parse(DynamicObject[] bills) {
        throw new UnsupportedOperationException("GAPS §11");
    }

    public DynamicObject[] parseParseEstimate(DynamicObject[] bills) {
        throw new UnsupportedOperationException("GAPS §11");
    }

    public DynamicObject[] parseWriteOffDyc(DynamicObject[] bills) {
        throw new UnsupportedOperationException("GAPS §11");
    }
}
