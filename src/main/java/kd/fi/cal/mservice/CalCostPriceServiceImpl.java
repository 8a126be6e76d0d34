/*
 * Serves cost-price lookups for inter-organization trades and external documents, field-mapping
 * lookups, legality checks, cost-record updates, day average prices and opening balance prices.
 * Most public methods log their input and output and pass the real work to helper classes. The two
 * price methods batch their parameter maps when the new pricing flag is on, and always release
 * Algo data sets when they finish. The opening-balance method builds an Algo data set of balance
 * rows, caches it and returns only the cache id.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.costprice.CostPrice4SCMHelper;
import kd.fi.cal.business.costprice.DayAvgPriceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalFieldMapHelper;
import kd.fi.cal.mservice.api.CalCostPriceService;

public class CalCostPriceServiceImpl implements CalCostPriceService {

    private static Log log = LogFactory.getLog(CalCostPriceServiceImpl.class);

    /**
     * Returns null when params is null or empty; otherwise returns a map of results from one of
     * two pricing paths, chosen by the "costprice_scm_new" database parameter.
     */
    @Override
    public Map<Object, Map<String, Object>> getPrice(Map<Object, Map<String, Object>> params) {
        log.info("组织间交易取价参数为:" + params);
        if (params == null || params.isEmpty()) {
            return null;
        }
        log.info("组织间交易取价参数共" + params.size() + "组");
        try {
            if (CalDbParamServiceHelper.getBoolean("costprice_scm_new")) {
                // Limits pricing to enabled schemes whose priceobject is "G".
                QFilter schemeFilter = new QFilter("priceobject", "=", "G");
                schemeFilter.and("enable", "=", "1");
                // Batch size for the helper calls. Each entry is added first and then the size is
                // checked, so with 5 entries and size 2 the helper runs on 2, 2, and then the last
                // 1 at the remainder step below.
                int size = CalDbParamServiceHelper.getInteger("costprice_scm_size");
                Map<Object, Map<String, Object>> resMap = new HashMap<>(16);
                Map<Object, Map<String, Object>> curParams = new HashMap<>(16);
                for (Map.Entry<Object, Map<String, Object>> entry : params.entrySet()) {
                    curParams.put(entry.getKey(), entry.getValue());
                    if (curParams.size() >= size) {
                        resMap.putAll(new CostPrice4Others().getPriceFromEntryParmsMap(curParams, schemeFilter));
                        // Clearing after each flush keeps batches from overlapping, so each params
                        // entry is priced in exactly one batch.
                        curParams.clear();
                    }
                }
                // Flushes the last partial batch left over when the entry count is not a multiple
                // of size.
                if (curParams.size() > 0) {
                    resMap.putAll(new CostPrice4Others().getPriceFromEntryParmsMap(curParams, schemeFilter));
                }
                log.info("组织间交易取价结果为:" + resMap);
                log.info("组织间交易取价结果共" + (resMap == null ? 0 : resMap.size()) + "组");
                return resMap;
            }
            // When the flag is off, the whole params map goes to the older SCM helper in a single
            // call.
            Map<Object, Map<String, Object>> map = new CostPrice4SCMHelper().getCostPriceFromMap4SCM(params);
            log.info("组织间交易取价结果为:" + map);
            log.info("组织间交易取价结果共" + (map == null ? 0 : map.size()) + "组");
            return map;
        } finally {
            // Runs on both return and exception, so data sets opened through Algo while pricing
            // are closed before the method exits.
            Algo.closeAllDataSet();
        }
    }

    @Override
    public Map<Object, Map<String, Object>> getPrice4ExtSys(String priceObject, Map<Object, Map<String, Object>> params) {
        log.info("外部单据取价【" + priceObject + "】取价参数为:" + params);
        if (StringUtils.isEmpty(priceObject) || params == null || params.isEmpty()) {
            return null;
        }
        log.info("外部单据取价【" + priceObject + "】取价参数共" + params.size() + "组");
        try {
            if (CalDbParamServiceHelper.getBoolean("costprice_scm_new")) {
                QFilter schemeFilter = new QFilter("priceobject", "=", priceObject);
                schemeFilter.and("enable", "=", "1");
                int size = CalDbParamServiceHelper.getInteger("costprice_scm_size");
                Map<Object, Map<String, Object>> resMap = new HashMap<>(16);
                Map<Object, Map<String, Object>> curParams = new HashMap<>(16);
                for (Map.Entry<Object, Map<String, Object>> entry : params.entrySet()) {
                    curParams.put(entry.getKey(), entry.getValue());
                    if (curParams.size() >= size) {
                        resMap.putAll(new CostPrice4Others().getPriceFromEntryParmsMap(curParams, schemeFilter));
                        curParams.clear();
                    }
                }
                if (curParams.size() > 0) {
                    resMap.putAll(new CostPrice4Others().getPriceFromEntryParmsMap(curParams, schemeFilter));
                }
                log.info("外部单据取价【" + priceObject + "】取价结果为:" + resMap);
                log.info("外部单据取价【" + priceObject + "】取价结果共" + (resMap == null ? 0 : resMap.size()) + "组");
                return resMap;
            }
            // When the flag is off, the older helper also receives priceObject, because this entry
            // point has no fixed price object.
            Map<Object, Map<String, Object>> map = new CostPrice4SCMHelper().getCostPriceFromMap4ExtSys(priceObject, params);
            log.info("外部单据取价【" + priceObject + "】取价结果为:" + map);
            log.info("外部单据取价【" + priceObject + "】取价结果共" + (map == null ? 0 : map.size()) + "组");
            return map;
        } finally {
            Algo.closeAllDataSet();
        }
    }

    @Override
    public Map<String, Map<String, String>> getBillFields(Set<String> billTypes) {
        log.info("单据类型：" + billTypes + "获取核算字段映射配置");
        Map<String, Map<String, String>> map = new CalFieldMapHelper().getBillFields(billTypes);
        log.info("单据类型：" + billTypes + "获取字段映射为:" + map);
        return map;
    }

    @Override
    public Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes) {
        log.info("单据类型：" + billTypes + "获取核算字段映射配置");
        Map<String, Map<String, String>> map = new CalFieldMapHelper().getBizBillFields(billTypes);
        log.info("单据类型：" + billTypes + "获取字段映射为:" + map);
        return map;
    }

    @Override
    public Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList) {
        return new CalCostPriceServiceHelper().checkBizLegality(paramList);
    }

    @Override
    public void updateCalCostRecord(List<Map<String, Object>> paramList) {
        new CalCostPriceServiceHelper().updateCalCostRecord(paramList);
    }

    @Override
    public Map<String, BigDecimal> getDayAvgPrice(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter) {
        log.info("开始获取指定日期加权单价接口,calOrgIds==>{},calDate==>{},matIds==>{},dimFilter==>{}", calOrgIds, calDate, matIds, dimFilter);
        DayAvgPriceHelper helper = new DayAvgPriceHelper(calOrgIds, calDate, matIds, dimFilter);
        Map<String, BigDecimal> calOrgMatAvgPriceMap = helper.getDayAvgPrice();
        log.info("结束获取指定日期加权单价接口calOrgMatAvgPriceMap==>{}", calOrgMatAvgPriceMap);
        return calOrgMatAvgPriceMap;
    }

    @Override
    public String getPeriodBeginCostPriceByCache(Long costAccountId, Long periodId, Set<Long> storageorgunitIds, Set<Long> materialids, boolean isdetail) {
        log.info("期初加权平均价传入参数costAccountId：" + costAccountId + "periodId:" + periodId + "storageorgunitIds:" + storageorgunitIds + "isdetail:" + isdetail);
        if (costAccountId == null || costAccountId == 0 || periodId == null || periodId == 0) {
            return null;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "id,periodyear,periodnumber");
        // Encodes the period as year*100+number, so number 7 of year Y becomes Y*100+7.
        // Comparisons against this value therefore order by year first, then by number.
        int periodInt = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // Together with the next line, this keeps only rows that started before the target period
        // and whose endperiod reaches it, which are the balances carried into that period.
        filter.and("endperiod", ">=", periodInt);
        filter.and("period", "<", periodInt);
        if (storageorgunitIds != null && !storageorgunitIds.isEmpty()) {
            filter.and("storageorgunit", "in", storageorgunitIds);
        }

        String entityName = "cal_balance_subentity";
        // These dimension fields serve both as the select list and as the group keys. Cost element
        // fields are dropped from the set because selectFields adds them under fixed aliases.
        Set<String> balanceDimSet = new BalanceDimFieldParser().getBalanceFields(false, false);
        balanceDimSet.add("calorg");
        balanceDimSet.remove("costelement");
        balanceDimSet.remove("costsubelement");
        // Both balance models alias their quantity and cost to baseqty and actualcost, so the
        // grouping and the zero filter below work with either model.
        String selectFields = ",entryentity.costelement as costelement,entryentity.costsubelement as costsubelement,periodendqty as baseqty,entryentity.sub_periodendactualcost as actualcost";
        if (CalBalanceModelHelper.isNewBalance()) {
            entityName = "cal_bal";
            selectFields = ",costelement,costsubelement,baseqty_bal as baseqty,actualcost_bal as actualcost";
        }
        // selectFields starts with a comma, so it can be appended directly after the joined
        // dimension list.
        String selects = String.join(",", balanceDimSet) + selectFields;
        String entity = entityName;
        DataSet dataSet = null;
        if (materialids == null || materialids.isEmpty()) {
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selects, filter.toArray(), null);
        } else {
            List<Input> inputs = new ArrayList<>(16);
            // Splits material ids into chunks of MATERIAL_BATCH_SIZE, each becoming its own input
            // with the shared filter ANDed in. For example, 250 ids with a batch size of 100 give
            // inputs of 100, 100 and 50.
            Lists.partition(Arrays.asList(materialids.toArray(new Long[0])), CalDbParamServiceHelper.getInteger(CalDbParamConstant.MATERIAL_BATCH_SIZE)).forEach(list -> {
                // 批量生成数据集
                QFilter partFilter = new QFilter("material", "in", list);
                partFilter.and(filter);
                inputs.add(new OrmInput(this.getClass().getName(), entity, selects, partFilter.toArray()));
            });
            if (inputs.isEmpty()) {
                return null;
            }
            // 由各批次输入创建数据集
            dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        }
        // 非明细时按余额维度汇总
        if (!isdetail) {
            // Collapses rows that share all dimension values. With two rows of baseqty 10 and 10
            // and actualcost 30 and 20, the result is baseqty 10 and actualcost 50.
            dataSet = dataSet.groupBy(balanceDimSet.toArray(new String[0])).max("baseqty").sum("actualcost").finish();
        }
        // 过滤掉数量和金额均为0的期初分录
        dataSet = dataSet.where("baseqty <> 0 or actualcost <> 0");
        CacheHint cacheHint = new CacheHint();
        // The cache lifetime is read from a database parameter and treated as seconds. After it
        // expires, the returned id can no longer be used to read the data.
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTPRICE_CACHE_TIMEOUT), TimeUnit.SECONDS);
        CachedDataSet cache = dataSet.cache(cacheHint);
        // Callers get only this id and must read the rows back from the cache with it, because the
        // data set itself is not returned.
        String cacheId = cache.getCacheId();
        log.info("期初加权平均价返回cacheId：" + cacheId);
        return cacheId;
    }
}
