package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/** Data ranges of cost-accounting rows for the accounting platform, as cached data sets. */
public interface CalAccount4FrmService {
    /**
     * Returns cache ids of the data sets, not the rows themselves.
     */
    Set<String> getAccountDapDataSetCacheId(Map<String, Object> paramMap);
}
