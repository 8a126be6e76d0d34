/*
 * Declares two queries over transfer group records, keyed by cost account to material ids with
 * chosen select fields. The second takes extra params, and both return a string.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/** Transfer group records as cached data sets. */
public interface CalGroupRecordService {
    String getGroupRecordDS(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields);

    String getGroupRecordDSWithParam(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields, Map<String, Object> paramMap);
}
