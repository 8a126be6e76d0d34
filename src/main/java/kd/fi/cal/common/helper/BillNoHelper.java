/*
 * getBillNo reads the entity's numbering rule and increments the stored next number. It then
 * returns the prefix plus the number as it was read before the increment.
 */
package kd.fi.cal.common.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/** Bill numbers from the platform's numbering rules (bos_coderule); "" where the entity has no rule. */
public class BillNoHelper {
    /**
     * With several rules, only the first row's prefix and number are used, but the update hits
     * every row of the entity. Example: prefix "PO" and nextno 42 give PO000042.
     */
    public String getBillNo(String entity) {
        DynamicObjectCollection rules = QueryServiceHelper.query("bos_coderule", "prefix,nextno", new QFilter("entity", "=", entity).toArray());
        if (rules.isEmpty()) {
            return "";
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_bas_coderule set fnextno = fnextno + 1 where fentity = ?",
                Collections.singletonList(new Object[]{entity}));
        return rules.get(0).getString("prefix") + String.format("%06d", rules.get(0).getLong("nextno"));
    }
}
