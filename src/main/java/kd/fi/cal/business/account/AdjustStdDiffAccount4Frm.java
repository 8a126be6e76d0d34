package kd.fi.cal.business.account;

import java.util.Map;

/** Data range rows of one bill type. */
public class AdjustStdDiffAccount4Frm extends AbstractAccount4Frm {
    public AdjustStdDiffAccount4Frm(Map<String, Object> paramMap) {
        super(paramMap);
    }
}
