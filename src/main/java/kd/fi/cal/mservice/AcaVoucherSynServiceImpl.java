/*
 * Synchronises general-ledger vouchers with actual-cost records of one cost account.
 * voucherSynProcess validates the batch with checkParams and loads the matching cal_costrecord
 * rows through buildFilter. For operateType "0" it writes voucher ids back and creates cal_voucher
 * rows. For "1" it clears the voucher flags and deletes cal_voucher rows whose source is "E". Each
 * input row gets one status map, in input order, built before any database write. Each path writes
 * in its own new transaction in batches of 100, and cost-record balances may then be refreshed,
 * depending on two calculation parameters.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.mservice.api.AcaVoucherSynService;

public class AcaVoucherSynServiceImpl implements AcaVoucherSynService {
    private static final Log logger = LogFactory.getLog(AcaVoucherSynServiceImpl.class);

    // 生成凭证反写
    private static final String creatType = "0";

    // 删除凭证
    private static final String deleteType = "1";

    /**
     * 凭证同步（反写生成、删除）
     * @param operateType 0表示生成凭证反写，1表示删除凭证
     * @param costAccountId 核算成本ID
     * @param paramList operateType=1时，只需要billNo、bizBillId和voucherNum
     *                  operateType=0时，需要billNo、bizBillId、voucherId和voucherNum，所有参数必填
     * @return 每条单据的处理结果
     */
    @Override
    public List<Map<String, String>> voucherSynProcess(String operateType, Long costAccountId, List<Map<String, String>> paramList){
        long start = System.currentTimeMillis();
        logger.info("AcaVoucherSynServiceImpl voucherSynProcess param,operateType==>{},costAccountId==>{},paramList==>{}",operateType,costAccountId,paramList);

        // returnList follows the order of paramList. If validation fails, it holds only the single
        // error map that checkParams adds.
        List<Map<String, String>> returnList = new ArrayList(paramList.size());
        // checkParams tests every rule inside its loop over paramList, so an empty list passes
        // whatever operateType and costAccountId are.
        if(!checkParams(operateType,costAccountId,paramList,returnList)) {
            return returnList;
        }

        QFilter filter = buildFilter(costAccountId, paramList);
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord",
                "id,calorg,costaccount,vouchertype,dischargetype,bizbillid,isfivoucher,fivouchernum,fivoucherid", new QFilter[] {filter});
        Map<String, DynamicObject> costRecordMap = new HashMap(costRecords.size());
        Set<Long> allBillIds = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            // The key joins cost account and bill id with "@", e.g. account 1001 and bill 55 give
            // "1001@55". The writers rebuild it from costAccountId and the raw bizBillId text, so
            // that text must read exactly as the stored id does. If several records share a bill,
            // the last one read wins.
            costRecordMap.put(costRecord.getString("costaccount") + "@" + costRecord.getString("bizbillid"), costRecord);
            // Every record id found is kept here, even when the map above keeps only one record
            // per bill. The balance refresh runs on this whole set.
            allBillIds.add(costRecord.getLong("id"));
        }

        if(creatType.equals(operateType)){
            // 回写生成凭证逻辑
            List<Long> voucherIds = paramList.stream().map(r -> Long.parseLong(r.get("voucherId"))).collect(Collectors.toList());
            // checkParams guarantees voucherId is present for this type, but Long.parseLong above
            // still throws on non-numeric text. Vouchers absent from gl_voucher simply miss from
            // voucherMap, which writeBackVoucherToRecord reports per row.
            DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,period,period.periodyear as periodyear,period.periodnumber as periodnumber,createtime",
                    new QFilter[]{new QFilter("id", "in", voucherIds)});
            Map<Long,DynamicObject> voucherMap = new HashMap(voucherIds.size());
            for (DynamicObject voucher : vouchers) {
                voucherMap.put(voucher.getLong("id"),voucher);
            }
            writeBackVoucherToRecord(returnList, costAccountId, paramList, costRecordMap, voucherMap);
            // 按计算模式或参数设置同步更新核算成本记录的余额
            String calcModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCULATEOUT_MODEL, null);
            Boolean updateDomainBal = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.UPDATE_DOMAIN_BAL);
            // The refresh covers all found records, including rows that were rejected as already
            // vouchered.
            if ("B".equals(calcModel) || updateDomainBal) {
                new BalanceOpInvoker().invokeCostRecordUpdateBalOp(allBillIds, null);
            }
            logger.info("AcaVoucherSynServiceImpl voucherSynProcess time consuming==>{},return result==>{}",(System.currentTimeMillis() - start),returnList);
            // This early return keeps the shared refresh below from running a second time for the
            // create path.
            return returnList;
        } else if (deleteType.equals(operateType)) {
            // 删除凭证逻辑
            List<Long> recordIds = costRecords.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // Only the source is needed, so that deletion is limited to rows written by
            // buildCalVoucher. If a record has several cal_voucher rows, the last one read
            // decides.
            DynamicObjectCollection calVoucher = QueryServiceHelper.query("cal_voucher", "costrecordid,vouchersource", new QFilter[]{new QFilter("costrecordid", "in", recordIds)});
            Map<Long, String> voucherSourceMap = new HashMap(calVoucher.size());
            for (DynamicObject dynamicObject : calVoucher) {
                voucherSourceMap.put(dynamicObject.getLong("costrecordid"),dynamicObject.getString("vouchersource"));
            }
            deleteCalVoucherAndUpdateRecord(returnList, costAccountId, paramList, costRecordMap, voucherSourceMap);
        }
        // 按计算模式或参数设置同步更新核算成本记录的余额
        String calcModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCULATEOUT_MODEL, null);
        Boolean updateDomainBal = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.UPDATE_DOMAIN_BAL);
        // Besides the delete path, this is also reached when paramList is empty and operateType is
        // neither "0" nor "1", since checkParams then checks nothing.
        if ("B".equals(calcModel) || updateDomainBal) {
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(allBillIds, null);
        }
        logger.info("AcaVoucherSynServiceImpl voucherSynProcess time consuming==>{},return result==>{}",(System.currentTimeMillis() - start),returnList);
        return returnList;
    }

    /**
     * 执行凭证反写以及批量实体保存
     * @param returnList 返回值的集合
     * @param costAccountId 核算成本ID
     * @param paramList 外部传入的参数
     * @param costRecordMap 核算成本记录map
     * @param voucherMap 凭证ID与凭证对象的map（凭证对象要获取期间，年，创建日期）
     */
    private void writeBackVoucherToRecord(List<Map<String, String>> returnList, Long costAccountId, List<Map<String, String>> paramList, Map<String, DynamicObject> costRecordMap,
                                          Map<Long,DynamicObject> voucherMap) {
        // Each entry holds voucherId, voucherNum and record id, in the order of the three
        // placeholders in the update statement below.
        List<Object[]> updateParam = new ArrayList(paramList.size());
        List<DynamicObject> calVoucherList = new ArrayList(paramList.size());
        for (Map<String, String> param : paramList) {
            Map<String,String> returnMap = new HashMap(1);
            returnMap.put("billNo",param.get("billNo"));
            // A request with no cost record for this account and bill falls to the "not found"
            // branch with status "0".
            DynamicObject record = costRecordMap.get(costAccountId.toString() + "@" + param.get("bizBillId"));
            if(record != null) {
                // A record already flagged as vouchered is rejected, so a second call with the
                // same bill cannot overwrite its voucher id or add another cal_voucher row.
                if(record.getBoolean("isfivoucher")) {
                    returnMap.put("status","0");
                    returnMap.put("msg",ResManager.loadKDString("当前单据已生成凭证，不允许重复生成","AcaVoucherSynServiceImpl_2", "fi-cal-mservice"));
                } else if (!voucherMap.containsKey(Long.parseLong(param.get("voucherId")))) {
                    // Without its ledger voucher no cost voucher row can be written, so the record
                    // is left as it is.
                    returnMap.put("status","0");
                    returnMap.put("msg", ResManager.loadKDString("未找到对应的凭证","AcaVoucherSynServiceImpl_10", "fi-cal-mservice"));
                } else {
                    // The record update and the cal_voucher row are queued together, so every
                    // success row gets both writes in the transaction below.
                    updateParam.add(new Object[] {Long.parseLong(param.get("voucherId")), param.get("voucherNum"), record.getLong("id")});
                    // 写入成本凭证表
                    buildCalVoucher(calVoucherList,param,record,voucherMap);
                    returnMap.put("status", "1");
                    returnMap.put("msg", ResManager.loadKDString("凭证反写成功","AcaVoucherSynServiceImpl_3", "fi-cal-mservice"));
                }
            } else {
                returnMap.put("status","0");
                returnMap.put("msg", ResManager.loadKDString("未找到对应的核算成本记录","AcaVoucherSynServiceImpl_4", "fi-cal-mservice"));
            }
            returnList.add(returnMap);
        }

        // The writes run in a new transaction, apart from any transaction the caller holds. The
        // status maps are already in returnList at this point.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (!updateParam.isEmpty()) {
                    // Lists.partition cuts the batch into chunks of at most 100, e.g. 250 updates
                    // run as batches of 100, 100 and 50.
                    List<List<Object[]>> splitList = Lists.partition(updateParam, 100);
                    String updateSql = "update t_cal_calcostrecord set fisfivoucher = '1',fisvoucher = '1',ffivoucherid = ?,ffivouchernum = ? where fid = ?";
                    for(List<Object[]> list : splitList){
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
                if (!calVoucherList.isEmpty()) {
                    List<List<DynamicObject>> splitList = Lists.partition(calVoucherList, 100);
                    for(List<DynamicObject> list : splitList){
                        SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
                    }
                }
            } catch (Exception e) {
                // Marking rollback undoes both the record updates and the saved vouchers. The
                // exception is rethrown, so the caller gets it instead of returnList.
                tx.markRollback();
                logger.info("实际成本凭证反写发生异常==>{}",e);
                throw e;
            }
        }
    }

    /**
     * 核算成本记录的是否生成凭证均显示否，并且删除核算成本中间表的记录
     * @param returnList 返回值的集合
     * @param costAccountId 核算成本ID
     * @param paramList 外部传入的参数
     * @param costRecordMap 核算成本记录map
     * @param voucherSourceMap 核算成本记录与凭证来源的map
     */
    private void deleteCalVoucherAndUpdateRecord(List<Map<String, String>> returnList, Long costAccountId, List<Map<String, String>> paramList,
                                                 Map<String, DynamicObject> costRecordMap, Map<Long,String> voucherSourceMap) {
        List<Object[]> updateParam = new ArrayList(paramList.size());
        for (Map<String, String> param : paramList) {
            Map<String,String> returnMap = new HashMap(1);
            returnMap.put("billNo",param.get("billNo"));
            DynamicObject record = costRecordMap.get(costAccountId.toString() + "@" + param.get("bizBillId"));
            if(record != null) {
                // A record that was never vouchered is reported with status "1" but queues
                // nothing, so repeating a delete is harmless.
                if(!record.getBoolean("isfivoucher")) {
                    returnMap.put("status","1");
                    returnMap.put("msg", ResManager.loadKDString("当前核算成本记录未生成凭证","AcaVoucherSynServiceImpl_5", "fi-cal-mservice"));
                } else {
                    // A record with no cal_voucher row yields null here. It then fails the "E"
                    // test and is refused with status "0".
                    String voucherSource = voucherSourceMap.get(record.getLong("id"));
                    // "E" is the source that buildCalVoucher writes, so only vouchers created by
                    // this service's write-back can be removed here.
                    if ("E".equals(voucherSource)) {
                        updateParam.add(new Object[] {record.getLong("id")});
                        returnMap.put("status", "1");
                        returnMap.put("msg", ResManager.loadKDString("删除凭证成功","AcaVoucherSynServiceImpl_7", "fi-cal-mservice"));
                    } else {
                        returnMap.put("status","0");
                        returnMap.put("msg",ResManager.loadKDString("存货核算中当前凭证不为成本反写生成，不支持删除","AcaVoucherSynServiceImpl_6", "fi-cal-mservice"));
                    }
                }
            } else {
                returnMap.put("status","0");
                returnMap.put("msg", ResManager.loadKDString("未找到对应的核算成本记录","AcaVoucherSynServiceImpl_8", "fi-cal-mservice"));
            }
            returnList.add(returnMap);
        }

        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (!updateParam.isEmpty()) {
                    List<List<Object[]>> splitList= Lists.partition(updateParam, 100);
                    // Both statements take only the record id, so the same parameter chunk feeds
                    // the flag reset and the delete of that record's cal_voucher rows.
                    String updateRecordSql = "update t_cal_calcostrecord set fisfivoucher = '0',fisvoucher = '0',ffivoucherid = 0,ffivouchernum = ' ' where fid = ?";
                    String deleteCalVoucherSql = "delete from t_cal_voucher where fcostrecordid = ?";
                    for(List<Object[]> listParam : splitList){
                        DB.executeBatch(DBRoute.of("cal"), updateRecordSql, listParam);
                        DB.executeBatch(DBRoute.of("cal"), deleteCalVoucherSql, listParam);
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.info("实际成本凭证删除发生异常==>{}",e);
                throw e;
            }
        }
    }

    /**
     * 写入成本凭证表，写入的年、期间、期间ID、凭证号、创建日期、凭证生成方式、凭证来源、凭证id需要保存。
     * @param calVoucherList 成本凭证表的集合
     * @param param 外部传入的参数
     * @param record 核算成本记录
     * @param voucherMap 凭证ID与凭证对象的map（凭证对象要获取期间，年，创建日期）
     */
    private void buildCalVoucher(List<DynamicObject> calVoucherList, Map<String, String> param, DynamicObject record, Map<Long,DynamicObject> voucherMap) {
        // The caller has already confirmed the voucher is in voucherMap, so in that flow this null
        // check always passes.
        DynamicObject voucher = voucherMap.get(Long.parseLong(param.get("voucherId")));
        if(voucher != null){
            DynamicObject calVoucher = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
            calVoucher.set("costaccount_id", record.getLong("costaccount"));
            calVoucher.set("calorg_id", record.getLong("calorg"));
            calVoucher.set("costrecordid", record.getLong("id"));
            calVoucher.set("vouchertype", record.get("vouchertype"));
            calVoucher.set("dischargetype", record.getString("dischargetype"));

            // periodyear and periodnumber are the aliases set in the gl_voucher query, so that
            // query must keep selecting them.
            calVoucher.set("year", voucher.get("periodyear"));
            calVoucher.set("period", voucher.get("periodnumber"));
            calVoucher.set("periodid", voucher.get("period"));
            calVoucher.set("voucherid", voucher.getLong("id"));
            calVoucher.set("createtime", voucher.get("createtime"));

            calVoucher.set("vouchernum", param.get("voucherNum"));
            calVoucher.set("createmode", 0);
            // The source "E" is what deleteCalVoucherAndUpdateRecord later requires before it will
            // delete the voucher.
            calVoucher.set("vouchersource", "E");
            calVoucherList.add(calVoucher);
        }
    }

    /**
     * 构建过滤条件
     * @param costAccountId 核算成本
     * @param paramList 外部传入的参数
     * @return costAccount = 核算成本，bizBillId in list<>
     */
    private QFilter buildFilter(Long costAccountId, List<Map<String, String>> paramList) {
        // Every bizBillId is parsed with Long.parseLong, so non-numeric text throws before any
        // query runs.
        List<Long> bizBillIds = new ArrayList(paramList.size());
        for (Map<String, String> map : paramList) {
            bizBillIds.add(Long.parseLong(map.get("bizBillId")));
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("bizbillid", "in", bizBillIds);
        return filter;
    }

    /**
     * 先检查必填的参数(不能为空)
     * @param operateType 0表示生成凭证反写，1表示删除凭证
     * @param costAccountId 核算成本ID
     * @param paramList operateType=1时，只需要billNo、bizBillId和voucherNum
     *                  operateType=0时，需要billNo、bizBillId、voucherId和voucherNum，所有参数必填
     * @param returnList 校验失败时写入错误信息的集合
     * @return 参数为空返回false，否则true
     */
    private boolean checkParams(String operateType, Long costAccountId, List<Map<String, String>> paramList, List<Map<String, String>> returnList) {

        // One map serves all rows, because the method stops at the first failure and adds only
        // that one map, without a billNo.
        Map<String, String> map = new HashMap(1);
        for (Map<String, String> param : paramList) {
            // && binds tighter than ||, so the first clause is true exactly when operateType is
            // neither "0" nor "1".
            if(!creatType.equals(operateType) && !deleteType.equals(operateType) || costAccountId == null
                    || param.get("billNo") == null || param.get("bizBillId") == null || param.get("voucherNum") == null) {
                map.put("status","0");
                map.put("msg", ResManager.loadKDString("必填参数不能为空，请检查参数","AcaVoucherSynServiceImpl_1", "fi-cal-mservice"));
                returnList.add(map);
                return false;
            }

            // voucherId is required only when writing back. The delete path never reads it.
            if(creatType.equals(operateType) && param.get("voucherId") == null) {
                map.put("status","0");
                map.put("msg", ResManager.loadKDString("凭证反写时，凭证ID不能为空","AcaVoucherSynServiceImpl_9", "fi-cal-mservice"));
                returnList.add(map);
                return false;
            }
        }
        return true;
    }
}
