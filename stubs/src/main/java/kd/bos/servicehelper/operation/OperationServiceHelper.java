package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's operations "audit" and "unaudit": they set billstatus C or A.
 * A bill not in the needed status is reported as an error and nothing is changed.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        boolean audit = "audit".equals(operation);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,billno,billstatus", new QFilter("id", "in", ids).toArray());
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            if (audit == "C".equals(bill.getString("billstatus"))) {
                result.getAllErrorOrValidateInfo().add(new OperateInfo(bill.getString("billno") + (audit ? " 已审核" : " 未审核")));
            }
        }
        if (result.isSuccess()) {
            for (DynamicObject bill : bills) {
                bill.set("billstatus", audit ? "C" : "A");
            }
            SaveServiceHelper.save(bills);
        }
        return result;
    }
}
