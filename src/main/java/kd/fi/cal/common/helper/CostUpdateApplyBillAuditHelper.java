/*
 * exeAudit picks the balance model once. For each entry it builds a filter from the bill's cost
 * account and org, the current period and every balance dimension. It collects one (difference,
 * row id) pair per entry. All updates run in one batch only after every entry has matched, so a
 * missing row throws before any cost changes.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.common.util.CommonUtils;

/**
 * The effect of auditing cost update apply bills: each entry's cost difference is added to the
 * standard cost of the current balance row of its dimensions and cost element, in the balance
 * model in use. An entry without such a balance row is an error.
 */
public class CostUpdateApplyBillAuditHelper {

    public void exeAudit(DynamicObject[] bills) {
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // costaccount is dropped here because it comes from the bill header, not from the entry.
        Set<String> dims = new BalanceDimFieldParser().getBalanceFields(false, false);
        dims.remove("costaccount");
        List<Object[]> updates = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                QFilter filter = new QFilter("costaccount", "=", bill.getLong("costaccount"));
                filter.and("calorg", "=", bill.getLong("calorg"));
                filter.and("endperiod", "=", BalanceOpInvoker.CURRENT_PERIOD);
                for (String dim : dims) {
                    // Each remaining dimension value is read from the entry under the same field
                    // name.
                    filter.and(dim, "=", entry.get(dim));
                }
                List<DynamicObject> rows = QueryServiceHelper.query(isNewBalance ? "cal_bal" : "cal_balance",
                        isNewBalance ? "id" : "entryentity.id as id", filter.toArray());
                if (rows.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("成本更新申请单%s的分录%s没有对应的结存", "CostUpdateApplyBillAuditHelper_0",
                            "fi-cal-common"), bill.getString("billno"), entry.get("seq")));
                }
                // Only the first matching row is updated. Example: costdiff 15 on a row whose
                // standard cost is 100 leaves 115.
                updates.add(new Object[]{entry.getBigDecimal("costdiff"), rows.get(0).getLong("id")});
            }
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), isNewBalance
                ? "update t_cal_bal set fstandardcost_bal = fstandardcost_bal + ? where fid = ?"
                : "update t_cal_balance_detail set fsub_periodendstandardcost = fsub_periodendstandardcost + ? where fentryid = ?", updates);
    }
}
