/*
 * Creates cost adjustment bills for a fee share or fee estimate request and reports the outcome as
 * a map. The "createtype" value picks the mode. Both modes pass the "params" set to
 * FeeShareCostAdjustBillHelper, and the estimate mode also passes false. Any exception is logged
 * and the transaction is marked for rollback instead of being rethrown. The result holds success
 * TRUE with the created ids, or success FALSE with an error message.
 */
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.in.FeeShareCostAdjustBillHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.mservice.api.CalCostAdjustBillService;

public class CalCostAdjustBillServiceImpl implements CalCostAdjustBillService {

	private static final Log logger = LogFactory.getLog(CalCostAdjustBillServiceImpl.class);
	@Override
	public Map createBill(Map map) {
		// 在事务中生成调整单，失败时整体回滚
		try (TXHandle tx = TX.required()) {
			String errMsg = null;
	        Set<Long> costAdjustBillIds = null;
			try {
				String createType = (String) map.get("createtype");
				// An unknown or missing createtype runs neither branch and still reports success,
				// with null ids.
				if(CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue().equals(createType)){
					Set<Map<String, Object>> params = (Set<Map<String, Object>>) map.get("params");
					logger.info("费用分摊" + params);
					FeeShareCostAdjustBillHelper feeShareCostAdjustBillHelper = new FeeShareCostAdjustBillHelper(params);
					feeShareCostAdjustBillHelper.createBill();
					costAdjustBillIds = feeShareCostAdjustBillHelper.getAdjustBillIds();
				} else if(CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue().equals(createType)){
					Set<Map<String, Object>> params = (Set<Map<String, Object>>) map.get("params");
					logger.info("费用暂估" + params);
					FeeShareCostAdjustBillHelper feeShareCostAdjustBillHelper = new FeeShareCostAdjustBillHelper(params,false);
					feeShareCostAdjustBillHelper.createBill();
					costAdjustBillIds = feeShareCostAdjustBillHelper.getAdjustBillIds();
				}
			} catch (Exception e){
				logger.error(e);
				// The rollback mark makes closing the handle undo any bills created before the
				// failure, since the exception is swallowed here.
				tx.markRollback();
				errMsg = CommonUtils.getLogMessage(e, 2000);
	        }

			Map<String, Object> resultMap = new HashMap<>(4);
	        // Success is decided only by whether an error message was produced.
	        if (StringUtils.isEmpty(errMsg)) {
	            resultMap.put("success", Boolean.TRUE);
	            resultMap.put("costAdjustBillIds", costAdjustBillIds);
	        } else {
	            resultMap.put("success", Boolean.FALSE);
	            resultMap.put("errMsg", errMsg);
	        }
	        return resultMap;
		}
	}

}
