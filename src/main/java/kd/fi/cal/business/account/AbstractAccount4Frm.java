package kd.fi.cal.business.account;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The rows of a bill type (paramMap "billType") in a data range (costing orgs "calOrgIds", book
 * dates "beginDate" to "endDate") with the fields "selectFields", cached for the accounting
 * platform; a parsed bill type takes audited bills only.
 */
public abstract class AbstractAccount4Frm {
    private final Map<String, Object> paramMap;

    protected AbstractAccount4Frm(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Adds audited-only ("C") to the range filter. The static overload below takes bills of every
     * status.
     */
    public Set<String> getCacheId() {
        QFilter filter = getRangeFilter(paramMap);
        filter.and("billstatus", "=", "C");
        return cache(paramMap, filter);
    }

    public static Set<String> getCacheId(Map<String, Object> paramMap) {
        return cache(paramMap, getRangeFilter(paramMap));
    }

    private static QFilter getRangeFilter(Map<String, Object> paramMap) {
        // "calOrgIds" is used as an "in" list. Both book dates are inclusive bounds.
        QFilter filter = new QFilter("calorg", "in", paramMap.get("calOrgIds"));
        filter.and("bookdate", ">=", paramMap.get("beginDate"));
        filter.and("bookdate", "<=", paramMap.get("endDate"));
        return filter;
    }

    private static Set<String> cache(Map<String, Object> paramMap, QFilter filter) {
        // No sort order is given, so the cached rows come back in any order.
        DataSet dataSet = QueryServiceHelper.queryDataSet(AbstractAccount4Frm.class.getName(), (String) paramMap.get("billType"),
                (String) paramMap.get("selectFields"), filter.toArray(), null);
        CacheHint cacheHint = new CacheHint();
        // The cached data set is kept for 3600 s (one hour). The caller gets its one cache id as a
        // singleton set.
        cacheHint.setTimeout(3600, TimeUnit.SECONDS);
        return Collections.singleton(dataSet.cache(cacheHint).getCacheId());
    }
}
