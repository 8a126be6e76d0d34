package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Builds the transfer group record data set of cost accounts and materials. */
public class BizGroupRecordBuilder {
    private final Map<String, Object> paramMap;

    public BizGroupRecordBuilder() {
        this(new HashMap<>());
    }

    public BizGroupRecordBuilder(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public String getAllGroupRecordDataSetByCostAccountByCache(Map<Long, Set<Object>> costAccount2Materials, String selectFields) {
        throw new UnsupportedOperationException("GAPS §6");
    }
}
