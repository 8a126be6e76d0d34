package kd.fi.cal.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Handles one bill-sync action on the cost records. */
public class CalProcessHandle {
    public CalProcessHandle(String actionName, Map params, DynamicObject[] bizBills) {
    }

    public void handle() {
        throw new UnsupportedOperationException("GAPS §11");
    }
}
