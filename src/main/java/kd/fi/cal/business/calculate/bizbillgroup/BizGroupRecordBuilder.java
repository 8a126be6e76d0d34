package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;

/**
 * Builds the data set of transfer group records (cal_bizgrouprecord) of each cost account for its
 * materials; each param map entry narrows the records by one more field condition.
 */
public class BizGroupRecordBuilder {
    private final Map<String, Object> paramMap;

    public BizGroupRecordBuilder() {
        // With an empty map, only cost account and material narrow the records.
        this(new HashMap<>());
    }

    public BizGroupRecordBuilder(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /** The cache id of the group records with the caller's fields. */
    public String getAllGroupRecordDataSetByCostAccountByCache(Map<Long, Set<Object>> costAccount2Materials, String selectFields) {
        List<Input> inputs = new ArrayList<>(costAccount2Materials.size());
        for (Map.Entry<Long, Set<Object>> entry : costAccount2Materials.entrySet()) {
            QFilter filter = new QFilter("costaccount", "=", entry.getKey());
            filter.and("material", "in", entry.getValue());
            if (paramMap != null) {
                // A Collection value becomes an "in" condition, anything else an "=" condition.
                // Each condition is added to every cost account's filter.
                paramMap.forEach((field, value) -> filter.and(field, value instanceof Collection ? "in" : "=", value));
            }
            // There is one input per cost account, and all of them are read into a single data
            // set.
            inputs.add(new OrmInput(getClass().getName(), "cal_bizgrouprecord", selectFields, filter.toArray()));
        }
        CacheHint cacheHint = new CacheHint();
        // The cache lives for 3600 s.
        cacheHint.setTimeout(3600, TimeUnit.SECONDS);
        return Algo.create(getClass().getName()).createDataSet(inputs.toArray(new Input[0])).cache(cacheHint).getCacheId();
    }
}
