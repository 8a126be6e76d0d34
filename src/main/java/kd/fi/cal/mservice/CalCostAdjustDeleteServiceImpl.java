/*
 * Undoes purchase estimate adjustments for the given ap_busbill ids. The bills are locked under
 * the UN_REESTIMATE action, and the call stops with one combined message if any lock fails. The
 * cost adjustment bills and then the standard cost difference bills that were created as
 * PUR_ADJUSTESTIMATE and have entries sourced from these bills are unaudited and deleted. The lock
 * is released when the try block closes, whether the deletes succeed or throw.
 */
package kd.fi.cal.mservice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.mservice.api.CalCostAdjustDeleteService;

public class CalCostAdjustDeleteServiceImpl implements CalCostAdjustDeleteService {
    private static final Log logger = LogFactory.getLog(CalCostAdjustDeleteServiceImpl.class);

    /**
     * 删除采购暂估调整单到标准成本差异单及成本调整单
     */
    @Override
    public void deleteCostAdjust(Set<Long> apIds) {
        // An empty set returns before any bill is loaded or locked.
        if (apIds.isEmpty()) {
            return;
        }
        String orgInfo = "id,org,entry.id,entry.e_srcbillid,isadjust,billno,bookdate,bizdate";
        DynamicObject[] load = BusinessDataServiceHelper.load("ap_busbill", orgInfo, new QFilter("id", "in", apIds).toArray());
        try (SyncLockHelper syncLockHelper = new SyncLockHelper(ActionEnum.UN_REESTIMATE.getValue(), load)) {
            // Retry is switched off before locking.
            syncLockHelper.setNoRetry(true);
            List<ErrorMsg> mutErrors = syncLockHelper.lock();
            StringBuilder sb = new StringBuilder();
            // Collects the messages in a set so that a repeated lock message is shown once.
            Set<String> errMsgs = new HashSet(16);
            for (ErrorMsg err : mutErrors) {
                errMsgs.add(err.getErrorMsg());
            }
            for (String errMsg : errMsgs) {
                sb.append(errMsg);
            }
            // Any lock error aborts before anything is unaudited or deleted.
            if (sb.length() > 0) {
                throw new KDBizException(sb.toString());
            }
            logger.info("暂估调价调用核算删除调整单接口开始。。。" + System.currentTimeMillis());
            // Cost adjustment bills are handled first; if that step throws, the difference bills
            // are left untouched.
            deleteAPCostAdjust(apIds);
            deleteApstdcostdiffbill(apIds);
        }

    }



    /**
     * 删除所有调整单
     *
     * @param apIds 根据采购单或者采购退货单删除对应的调整单
     */
    private void deleteAPCostAdjust(Set<Long> apIds) {
        logger.info("deleteAPCostAdjust删除暂估调整单{} ", apIds);
        Set<Long> calCostAdjustIds = new HashSet(16);
        // Only adjustments created as PUR_ADJUSTESTIMATE are affected; other adjustments that
        // refer to the same bills are kept.
        QFilter createTypeFilter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());
        // 根据采购单id查询采购单/采购退货单自己的调整单
        QFilter adjustIdFilter = new QFilter("entryentity.srcbillid", "in", apIds);
        // The entry filter can return one header id once per matching entry, and the set below
        // removes the repeats.
        List<DynamicObject> costAdjusts = QueryServiceHelper.query("cal_costadjust_subentity", "id,billno", new QFilter[]{adjustIdFilter, createTypeFilter}, null);
        if (costAdjusts != null && !costAdjusts.isEmpty()) {
            for (DynamicObject costAdjust : costAdjusts) {
                calCostAdjustIds.add(costAdjust.getLong("id"));
            }
            Long[] calCostAdjustIdsArr = calCostAdjustIds.toArray(new Long[0]);
            // The same three option variables set to "true" are passed to the unaudit operation in
            // both delete methods.
            OperateOption op = OperateOption.create();
            op.setVariableValue("unwriteoff", "true");
            op.setVariableValue("ishasright", "true");
            op.setVariableValue("ignoreValidation", "true");
            // Only the first bill number is logged.
            logger.info("暂估重估调用核算接口：成本调整单反审核开始:" + costAdjusts.get(0).getString("billno"));
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", calCostAdjustIdsArr, op);
            // A failed unaudit throws before any delete. If the result lists no errors, the
            // exception message is empty.
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                if (!errors.isEmpty()) {
                    msg.append(ResManager.loadKDString("成本调整单反审核失败：", "PurUnWriteOffServiceProcess_0", "fi-cal-business", new Object[0]));
                    for (IOperateInfo error : errors) {
                        OperateInfo operror = (OperateInfo) error;
                        msg.append(operror.getMessage()).append('\n');
                    }
                }
                throw new KDBizException(msg.toString());
            }
            // Only the ids in the returned set are deleted, so ids dropped by the buffer pool
            // helper stay in place.
            calCostAdjustIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity", calCostAdjustIds);
            logger.info("暂估调价调用核算接口：成本调整单删除开始:" + calCostAdjustIds);
            if (!calCostAdjustIds.isEmpty()) {
                QFilter deleteFilter = new QFilter("id", "in", calCostAdjustIds);
                // The delete targets cal_costadjustbill with the ids found through
                // cal_costadjust_subentity.
                DeleteServiceHelper.delete("cal_costadjustbill", new QFilter[]{deleteFilter});
            }
            return;
        }

    }


    /**
     * @description 根据采购单id删除标准成本差异单
     **/
    private void deleteApstdcostdiffbill(Set<Long> apIds) {
        logger.info("deleteApstdcostdiffbill删除暂估调整单{} ", apIds);
        Set<Long> stdcostdiffbillIds = new HashSet(16);
        // Uses the same creation type and source bill filters as the cost adjustment step.
        QFilter createTypeFilter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());
        QFilter adjustIdFilter = new QFilter("entryentity.srcbillid", "in", apIds);
        List<DynamicObject> stdcostdiffbills = QueryServiceHelper.query("cal_stdcostdiffbill", "id,billno", new QFilter[]{adjustIdFilter, createTypeFilter}, null);
        if (stdcostdiffbills != null && !stdcostdiffbills.isEmpty()) {
            for (DynamicObject stdcostdiff : stdcostdiffbills) {
                stdcostdiffbillIds.add(stdcostdiff.getLong("id"));
            }
            Long[] stdcostdiffbillIdsArr = stdcostdiffbillIds.toArray(new Long[0]);
            OperateOption op = OperateOption.create();
            op.setVariableValue("unwriteoff", "true");
            op.setVariableValue("ishasright", "true");
            op.setVariableValue("ignoreValidation", "true");
            logger.info("暂估重估调用核算接口：标准成本差异单反审核开始:" + stdcostdiffbills.get(0).getString("billno"));
            // Difference bills are unaudited in one batch; a failure throws before any of them is
            // deleted.
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill", stdcostdiffbillIdsArr, op);
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                if (!errors.isEmpty()) {
                    msg.append(ResManager.loadKDString("标准成本差异单反审核失败：", "PurUnWriteOffServiceProcess_3", "fi-cal-mservice", new Object[0]));
                    for (IOperateInfo error : errors) {
                        OperateInfo operror = (OperateInfo) error;
                        msg.append(operror.getMessage()).append('\n');
                    }
                }
                throw new KDBizException(msg.toString());
            }
            // As above, only ids kept by the buffer pool helper are deleted.
            stdcostdiffbillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_stdcostdiffbill", stdcostdiffbillIds);
            logger.info("暂估调价调用核算接口：标准成本差异单删除开始:" + stdcostdiffbillIds);
            if (!stdcostdiffbillIds.isEmpty()) {
                QFilter deleteFilter = new QFilter("id", "in", stdcostdiffbillIds);
                DeleteServiceHelper.delete("cal_stdcostdiffbill", new QFilter[]{deleteFilter});
            }
            return;
        }
    }
}
