package kd.fi.cal.business.account;

import java.util.Map;
import java.util.Set;

/** The rows of a bill type in a data range, cached for the accounting platform. */
public abstract class AbstractAccount4Frm {
    protected final Map<String, Object> paramMap;

    protected AbstractAccount4Frm(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Set<String> getCacheId() {
        throw new UnsupportedOperationException("GAPS §4");
    }

    public static Set<String> getCacheId(Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("GAPS §4");
    }
}
