/*
 * Exposes transfer group records as a cached data set. Both methods build a BizGroupRecordBuilder
 * and ask it for all group records of the given cost accounts and materials with the requested
 * fields. Each method then logs the resulting cache id and returns it so the caller can read the
 * cached data.
 */
package kd.fi.cal.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.mservice.api.CalGroupRecordService;

/**
 * 调拨分配实现接口
 */
public class CalGroupRecordServiceImpl implements CalGroupRecordService {
    private static Log log = LogFactory.getLog(CalGroupRecordServiceImpl.class);

    @Override
    public String getGroupRecordDS(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields) {
        BizGroupRecordBuilder builder = new BizGroupRecordBuilder();
        String cacheId = builder.getAllGroupRecordDataSetByCostAccountByCache(costAccount2MaterialidMap, selectFields);
        log.info("groupcachedataset："+cacheId);
        return cacheId;
    }

    @Override
    public String getGroupRecordDSWithParam(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields,Map<String,Object> paramMap) {
        // The same as getGroupRecordDS, except that paramMap is handed to the builder's
        // constructor.
        BizGroupRecordBuilder builder = new BizGroupRecordBuilder(paramMap);
        String cacheId = builder.getAllGroupRecordDataSetByCostAccountByCache(costAccount2MaterialidMap, selectFields);
        log.info("groupcachedataset："+cacheId);
        return cacheId;
    }
}
