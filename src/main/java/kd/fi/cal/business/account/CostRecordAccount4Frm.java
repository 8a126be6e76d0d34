package kd.fi.cal.business.account;

import java.util.Map;

/** Data range rows of cost records (audited only). */
public class CostRecordAccount4Frm extends AbstractAccount4Frm {
    /**
     * Instances take the audited-only range through getCacheId().
     */
    public CostRecordAccount4Frm(Map<String, Object> paramMap) {
        super(paramMap);
    }
}
