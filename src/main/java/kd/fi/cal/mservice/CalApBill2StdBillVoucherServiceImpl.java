/*
 * Finds the vouchers produced for purchase and return bills through the standard cost difference
 * bills that refer to them. The org and book date of each bill are read, the cost accounts of
 * those orgs are resolved, and difference bills are then queried that are not charged off, fall in
 * those cost accounts, are dated on or after the earliest bill date, and have entries whose source
 * is one of the bills. Entries are matched to bills on both bill id and org. The distinct
 * bill-to-voucher pairs are cached for an hour and the cache id is returned.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.mservice.api.CalApBill2StdBillVoucherService;

/**
 * @description: 采购单、退货单引用标准成本差异单情况，获取生成的凭证
 */
public class CalApBill2StdBillVoucherServiceImpl implements CalApBill2StdBillVoucherService {


    private static final Log logger = LogFactory.getLog(CalApBill2StdBillVoucherServiceImpl.class);

    @Override
    public String getDataSetCacheId(Map<String, Set<Long>> apBillIdMap) {
        logger.info(apBillIdMap.toString());
        List<Input> apInputs = new ArrayList<>(4);

        for (Map.Entry<String, Set<Long>> entry : apBillIdMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> apbillIds = entry.getValue();
            // Ids are split into chunks of 5000 so that each "in" filter stays bounded; 12000 ids
            // give three inputs of 5000, 5000 and 2000, and all inputs feed one DataSet.
            Lists.partition(Arrays.asList(apbillIds.toArray()), 5000).forEach(list -> {
                apInputs.add(new OrmInput(this.getClass().getName(), entity, "id as apbillid,bookdate,org",
                    new QFilter("id", "in", list).toArray()));
            });
        }
        // Returns null when the map is empty or every id set is empty.
        if (apInputs.isEmpty()) {
            return null;
        }
        DataSet apDataSet = Algo.create(this.getClass().getName()).createDataSet(apInputs.toArray(new Input[0]));

        //获取所有的成本核算体系
        Set<Long> orgs = new HashSet<>(4);
        Date minBookdate = null;
        // Iterates a copy so that apDataSet is still available for the final join.
        for (Row row : apDataSet.copy()) {
            Long orgid = row.getLong("org");
            Date bookdate = row.getDate("bookdate");
            orgs.add(orgid);
            // Keeps the earliest book date, which becomes the lower date bound of the
            // difference-bill filter.
            if(minBookdate == null || minBookdate.after(bookdate)){
                minBookdate = bookdate;
            }
        }

        DataSet costAccountDS = AccountingSysHelper.getAccountingSysCostaccountDataSetByOwners(orgs);
        Set<Long> costAccountIds = new HashSet<>(4);
        for (Row row : costAccountDS) {
            costAccountIds.add(row.getLong("costaccount"));
        }

        // One filter object is shared by every difference-bill input built below.
        QFilter costAccountFilter = new QFilter("costaccount", "in", costAccountIds);
        costAccountFilter.and("bookdate", ">=", minBookdate);
        costAccountFilter.and("ischargeoff", "=", false);
        logger.info(costAccountFilter.toString());


        List<Input> stdBillInputs = new ArrayList<>(4);
        for (Map.Entry<String, Set<Long>> entry : apBillIdMap.entrySet()) {
            Set<Long> apbillIds = entry.getValue();
            // The map key is not used here; difference bills are found only through their entries'
            // source bill id.
            Lists.partition(Arrays.asList(apbillIds.toArray()), 5000).forEach(list -> {
                QFilter srcFilter = new QFilter("entryentity.srcbillid", "in", list);
                stdBillInputs.add(new OrmInput(this.getClass().getName(),
                    "cal_stdcostdiffbill", "id as stdbillid,isvoucher,voucherid,entryentity.owner as owner,entryentity.srcbillid as srcbillid,entryentity.groupdiffbillid as groupdiffbillid",
                    new QFilter[]{
                        srcFilter,costAccountFilter}));
            });
        }
        if (stdBillInputs.isEmpty()) {
            return null;
        }

        DataSet stdBillDataSet = Algo.create(this.getClass().getName()).createDataSet(stdBillInputs.toArray(new Input[0]));
        DataSet resultDS = null;
        if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISGROUPDIFFBILL)){
            // Index 0 holds the rows with isvoucher TRUE and index 1 holds the others, which may
            // still have a voucher through their group bill.
            DataSet[] stdBillDataSets = stdBillDataSet.splitByFilter(new String[]{"isvoucher = TRUE"},true);
            Set<Long> groupdiffbillids = new HashSet<>(4);
            // Reads from a copy so that stdBillDataSets[1] can still be joined below.
            for (Row row : stdBillDataSets[1].copy()) {
                groupdiffbillids.add(row.getLong("groupdiffbillid"));
            }
            List<Input> stdGroupBillInputs = new ArrayList<>(4);
            Lists.partition(Arrays.asList(groupdiffbillids.toArray()), 5000).forEach(list -> {
                QFilter idFilter = new QFilter("id", "in", list);
                // Only group bills that already carry a voucher are read, so unvouchered entries
                // whose group bill has none are dropped by the inner join.
                idFilter.and("isvoucher","=",true);
                stdGroupBillInputs.add(new OrmInput(this.getClass().getName(),
                    "cal_costdiffgroupbill", "id as stdgroupbillid,isvoucher,voucherid",
                    new QFilter[]{
                        idFilter}));
            });
            if (!stdGroupBillInputs.isEmpty()) {
                DataSet stdBillGroupDataSet = Algo.create(this.getClass().getName()).createDataSet(stdGroupBillInputs.toArray(new Input[0]));
                // Gives each unvouchered entry the voucherid of its group bill, keeping owner and
                // srcbillid.
                stdBillGroupDataSet = stdBillDataSets[1].join(stdBillGroupDataSet, JoinType.INNER).on("groupdiffbillid","stdgroupbillid")
                    .select(new String[]{"owner","srcbillid"}, new String[]{"voucherid"}).finish();
                // Narrows the vouchered rows to the same three columns so that the union lines up.
                // With no group inputs, only the directly vouchered rows are used.
                stdBillDataSets[0] = stdBillDataSets[0].select("owner,srcbillid,voucherid").union(stdBillGroupDataSet);
            }
            // Matching needs both the bill id and org equal to owner: bill 100 with org 7 does not
            // match an entry for srcbillid 100 whose owner is 8.
            resultDS = apDataSet.join(stdBillDataSets[0], JoinType.INNER).on("apbillid", "srcbillid").on("org", "owner")
                .select(new String[]{"apbillid"}, new String[]{"voucherid"}).finish();

        } else {
            // Without group difference bills, only entries whose own bill has a voucher count.
            stdBillDataSet = stdBillDataSet.where("isvoucher = TRUE");
            resultDS = apDataSet.join(stdBillDataSet, JoinType.INNER).on("apbillid", "srcbillid").on("org", "owner")
                .select(new String[]{"apbillid"}, new String[]{"voucherid"}).finish();
        }

        // Several entries of one bill can carry the same voucher, so duplicate pairs are removed.
        resultDS = resultDS.distinct();

        CacheHint cacheHint = new CacheHint();
        // The caller must read the cached result within 3600 seconds.
        cacheHint.setTimeout(3600, TimeUnit.SECONDS);
        CachedDataSet cache = resultDS.cache(cacheHint);
        String cacheId = cache.getCacheId();

        return cacheId;

    }

}
