/*
 * Builds standard-cost adjustment difference bills for one cost account and period. It validates
 * the org, account and period ids, loads the bd_period record, and picks the new or old helper by
 * the REPAIR_STANDARD_MODEL parameter. Either branch reads a balance DataSet and derives key field
 * lists from its columns. It then asks the helper for material cost info over those keys, merges
 * the two sets per key with summed standard cost, unit cost and quantity, and hands the result and
 * a copy of the balance set to createDiffBill. Failures are logged and rethrown as one generic
 * KDBizException, and Algo DataSets are closed when the call ends.
 */
package kd.fi.cal.mservice;

import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.NewRepairStandardCostHelper;
import kd.fi.cal.common.helper.RepairStandardCostHelper;
import kd.fi.cal.mservice.api.RepairStandardCostService;

public class RepairStandardCostServiceImpl implements RepairStandardCostService {

    private static final Log logger = LogFactory.getLog(RepairStandardCostServiceImpl.class);

    /**
     * The three ids are required; calrangeIds, materialIds, allocDimKeyCols and allDims go
     * unchanged to the chosen helper's queries.
     */
    @Override
    public void repairStandardCostCreateDiffBill(Long calorgId, Long costaccountId, Long periodId, Set<Long> calrangeIds,
            Set<Long> materialIds, Set<String> allocDimKeyCols, String allDims) {
        try{
            checkParam(calorgId, costaccountId, periodId);
            // checkParam only proves the id is non-null, so a missing period record is caught here
            // with the same message.
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
            if (null == period) {
                throw new KDBizException(ResManager.loadKDString("期间不允许为空！", "RepairStandardCostServiceImpl_3", "fi-cal-mservice", new Object[0]));
            }

            // Only the value 1 selects the new helper; every other value, including 0, takes the
            // else branch.
            int repairstandmodel = CalDbParamServiceHelper.getInteger(CalDbParamConstant.REPAIR_STANDARD_MODEL);
            DataSet balanceDataSet = null;
            if (repairstandmodel == 1) {
                //新版标准调整单
                NewRepairStandardCostHelper repairStandardCostHelper = new NewRepairStandardCostHelper(calorgId);
                balanceDataSet = repairStandardCostHelper.getBalanceDataSet(costaccountId, period, calrangeIds,
                        materialIds, null, calorgId, null, allocDimKeyCols, allDims);
                // A null balance set means there is nothing to repair, so the call returns
                // quietly; the finally block still closes the DataSets.
                if (null == balanceDataSet) {
                    logger.info("RepairStandardCostServiceImpl repairStandardCostCreateDiffBill balanceDataSet is null");
                    return;
                }
                // Rows with costsubelement 0 are dropped before the column list is read, so they
                // take part in neither the lookup nor the merge.
                balanceDataSet = balanceDataSet.filter("costsubelement != 0");
                StringBuilder newFieldsb = new StringBuilder();
                StringBuilder newFieldGsb = new StringBuilder();
                // newFieldStr keeps every column except the three measures; newFieldGStr also
                // drops costelement, costsubelement and id. For columns
                // id,material,costelement,costsubelement,periodendstandardcost,unitstandardcost,periodendqty
                // this gives "id,material,costelement,costsubelement" and "material".
                String[] balanceFields = balanceDataSet.getRowMeta().getFieldNames();
                for (String field : balanceFields) {
                    if (!"periodendstandardcost".equals(field) && !"unitstandardcost".equals(field)
                            && !"periodendqty".equals(field)) {
                        newFieldsb.append(field);
                        newFieldsb.append(",");
                        if (!"costelement".equals(field) && !"costsubelement".equals(field) && !"id".equals(field)) {
                            newFieldGsb.append(field);
                            newFieldGsb.append(",");
                        }
                    }
                }

                // Strips the trailing comma. If no column survived the filter the builder is
                // empty, substring(0, -1) throws, and the catch below turns that into the generic
                // error.
                String newFieldStr = newFieldsb.substring(0, newFieldsb.length() - 1);
                String newFieldGStr = newFieldGsb.substring(0, newFieldGsb.length() - 1);

                // A copy is passed so balanceDataSet itself is still available for the select and
                // union below.
                DataSet costInfoDataSet = repairStandardCostHelper.getMatCostInfoDataSet(calorgId, materialIds, period, costaccountId, null,
                        null, balanceDataSet.copy(),newFieldGStr);
                // isEmpty runs on a copy so that checking does not use up costInfoDataSet before
                // the merge.
                if (null == costInfoDataSet || costInfoDataSet.copy().isEmpty()) {
                    logger.info("RepairStandardCostServiceImpl repairStandardCostCreateDiffBill costInfoDataSet is null");
                    return;
                }
                //生成差异单
                DataSet balanceDataSetCopy = balanceDataSet.copy();
                // Cost-info rows are cut to the balance columns so both sides of the union line
                // up.
                costInfoDataSet = costInfoDataSet.select(balanceDataSet.getRowMeta().getFieldNames());
                String groupSts = newFieldStr.replace(",id,", ",") + ",periodendstandardcost,unitstandardcost,periodendqty";
                // Grouping on every key column plus the three measures, with no aggregate,
                // collapses identical cost-info rows into one.
                costInfoDataSet = costInfoDataSet.groupBy(groupSts.split(",")).finish();
                // Balance and cost-info rows are unioned and grouped on the key without id, so
                // their measures add up per key. For example, 100 and -30 of periodendstandardcost
                // on one key give a single row of 70.
                DataSet allDataSet = balanceDataSet.select(costInfoDataSet.getRowMeta().getFieldNames()).union(costInfoDataSet)
                        .groupBy(newFieldStr.replace(",id,", ",").split(",")).sum("periodendstandardcost").sum("unitstandardcost").sum("periodendqty").finish();
                // Keys whose summed standard cost is exactly zero are dropped, so the new helper
                // only gets non-zero differences.
                allDataSet = allDataSet.filter("periodendstandardcost != 0");
                // The period's begindate is passed as the bill date, and newFieldGStr tells the
                // helper which columns form the key.
                repairStandardCostHelper.createDiffBill(balanceDataSetCopy, allDataSet, calorgId,costaccountId, period.getDate("begindate"), newFieldGStr);
            }else {
                //旧版标准调整单
                RepairStandardCostHelper repairStandardCostHelper = new RepairStandardCostHelper(calorgId);
                balanceDataSet = repairStandardCostHelper.getBalanceDataSet(costaccountId, period, calrangeIds,
                        materialIds, null, calorgId, null, allocDimKeyCols, allDims);
                if (null == balanceDataSet) {
                    logger.info("RepairStandardCostServiceImpl repairStandardCostCreateDiffBill balanceDataSet is null");
                    return;
                }
                balanceDataSet = balanceDataSet.filter("costsubelement != 0");
                StringBuilder newFieldsb = new StringBuilder();
                StringBuilder newFieldGsb = new StringBuilder();
                String[] balanceFields = balanceDataSet.getRowMeta().getFieldNames();
                for (String field : balanceFields) {
                    if (!"periodendstandardcost".equals(field) && !"unitstandardcost".equals(field)
                            && !"periodendqty".equals(field)) {
                        newFieldsb.append(field);
                        newFieldsb.append(",");
                        if (!"costelement".equals(field) && !"costsubelement".equals(field) && !"id".equals(field)) {
                            newFieldGsb.append(field);
                            newFieldGsb.append(",");
                        }
                    }
                }

                String newFieldStr = newFieldsb.substring(0, newFieldsb.length() - 1);

                String newFieldGStr = newFieldGsb.substring(0, newFieldGsb.length() - 1);

                DataSet costInfoDataSet = repairStandardCostHelper.getMatCostInfoDataSet(calorgId, materialIds, period, costaccountId, null,
                null, balanceDataSet.copy(), newFieldGStr);
                if (null == costInfoDataSet || costInfoDataSet.copy().isEmpty()) {
                    logger.info("RepairStandardCostServiceImpl repairStandardCostCreateDiffBill costInfoDataSet is null");
                    return;
                }
                //生成差异单
                DataSet balanceDataSetCopy = balanceDataSet.copy();

                costInfoDataSet = costInfoDataSet.select(balanceDataSet.getRowMeta().getFieldNames());
                String groupSts = newFieldStr.replace(",id,", ",") + ",periodendstandardcost,unitstandardcost,periodendqty";
                costInfoDataSet = costInfoDataSet.groupBy(groupSts.split(",")).finish();
                // Same union and per-key sum as the new branch; this merged set goes to
                // createDiffBill without a zero filter.
                DataSet allDataSet = balanceDataSet.select(costInfoDataSet.getRowMeta().getFieldNames()).union(costInfoDataSet)
                    .groupBy(newFieldStr.replace(",id,", ",").split(",")).sum("periodendstandardcost").sum("unitstandardcost").sum("periodendqty").finish();

                repairStandardCostHelper.createDiffBill(balanceDataSetCopy, allDataSet, calorgId,costaccountId, period.getDate("begindate"), newFieldGStr);
            }
        }catch (Exception e) {
            // The original exception and its message exist only in this log entry; callers see one
            // fixed message, even for the validation errors thrown above.
            logger.error("RepairStandardCostServiceImpl repairStandardCostCreateDiffBill", e);
            throw new KDBizException("RepairStandardCostServiceImpl.repairStandardCostCreateDiffBill throw exception");
        }finally {
            // Runs on every exit, including the early returns, so no DataSet opened by either
            // helper stays open.
            Algo.closeAllDataSet();
        }
    }

    /**
     * Checks run in order org, account, period, and only the first missing id is reported.
     */
    private void checkParam(Long calorgId, Long costaccountId, Long periodId) {
        if (null == calorgId) {
            throw new KDBizException(ResManager.loadKDString("核算组织不允许为空！", "RepairStandardCostServiceImpl_1", "fi-cal-mservice", new Object[0]));
        }
        if (null == costaccountId) {
            throw new KDBizException(ResManager.loadKDString("成本账簿不允许为空！", "RepairStandardCostServiceImpl_2", "fi-cal-mservice", new Object[0]));
        }
        if (null == periodId) {
            throw new KDBizException(ResManager.loadKDString("期间不允许为空！", "RepairStandardCostServiceImpl_3", "fi-cal-mservice", new Object[0]));
        }
    }


}
