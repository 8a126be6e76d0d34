package kd.fi.cal.business.account;

import java.util.Map;

/** Data range rows of cost adjustment and standard cost difference bills (audited only). */
public class AdjustStdDiffAccount4Frm extends AbstractAccount4Frm {
    /**
     * Instances take the audited-only range through getCacheId().
     */
    public AdjustStdDiffAccount4Frm(Map<String, Object> paramMap) {
        super(paramMap);
    }
}
