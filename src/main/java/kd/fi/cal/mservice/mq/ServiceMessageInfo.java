/*
 * Carries one bill-sync request as a plain serializable bean. The setters store the given array
 * and map references as they are. Serializing it works only if the params map and the bills can
 * themselves be serialized.
 */
package kd.fi.cal.mservice.mq;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** The bill-sync message: an action, the business bills it acts on, and its params. */
public class ServiceMessageInfo implements Serializable {
    private String actionName;
    private DynamicObject[] bizBills;
    private Map params;

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public DynamicObject[] getBizBills() {
        return bizBills;
    }

    public void setBizBills(DynamicObject[] bizBills) {
        this.bizBills = bizBills;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }
}
