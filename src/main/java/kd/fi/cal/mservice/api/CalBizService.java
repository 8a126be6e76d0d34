package kd.fi.cal.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Starts a bill sync: the action on the business bills goes to the bill-sync queue. */
public interface CalBizService {
    /**
     * Returns once the message is published on the bill-sync queue.
     */
    void doService(String actionName, Map params, DynamicObject[] bizBills);
}
