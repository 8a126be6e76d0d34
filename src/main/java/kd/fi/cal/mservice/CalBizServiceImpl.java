package kd.fi.cal.mservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.mservice.api.CalBizService;
import kd.fi.cal.mservice.mq.ServiceMessageInfo;
import kd.fi.cal.mservice.mq.ServiceMsgPublisher;

/**
 * Starts a bill sync: wraps the action, its params and the business bills into a message on the
 * bill-sync queue.
 */
public class CalBizServiceImpl implements CalBizService {
    /**
     * Queue the bill-sync messages go to.
     */
    private static final String BILL_SYNC_QUEUE = "cal_billsync";

    @Override
    public void doService(String actionName, Map params, DynamicObject[] bizBills) {
        // The whole bill array travels in one message.
        ServiceMessageInfo msg = new ServiceMessageInfo();
        msg.setActionName(actionName);
        msg.setParams(params);
        msg.setBizBills(bizBills);
        new ServiceMsgPublisher().publish(BILL_SYNC_QUEUE, msg);
    }
}
