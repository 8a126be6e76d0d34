/*
 * Groups domains with a union-find held in the parents map. Every domain starts as its own root.
 * Each transfer hangs the larger of its two roots under the smaller, so every group's root is its
 * lowest id. Groups are then numbered from 1 in ascending root order, and the numbers are written
 * to the domain table in one batch.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/** Groups cost domains (cal_costdomain): domains linked by transfer group records share one group number. */
public class CostDomainGroupHelper {

    public void rebuildCostDomainGroup() {
        Map<Long, Long> parents = new TreeMap<>();
        QueryServiceHelper.query("cal_costdomain", "id", null).forEach(d -> parents.put(d.getLong("id"), d.getLong("id")));
        for (DynamicObject link : getTransfers()) {
            Long out = root(parents, link.getLong("outcostdomain"));
            Long in = root(parents, link.getLong("incostdomain"));
            // A transfer naming a domain that is not in cal_costdomain has a null root and links
            // nothing.
            if (out != null && in != null) {
                // Domains 3 and 7 linked, then 7 and 5: root(7) is 3 and root(5) is 5, so 5 now
                // points to 3.
                parents.put(Math.max(out, in), Math.min(out, in));
            }
        }
        Map<Long, Integer> groupNumbers = new TreeMap<>();
        List<Object[]> updates = new ArrayList<>(parents.size());
        for (Long domain : parents.keySet()) {
            // Domains are visited in ascending order and a root is its group's lowest id, so roots
            // 1 and 4 get numbers 1 and 2.
            Integer number = groupNumbers.computeIfAbsent(root(parents, domain), k -> groupNumbers.size() + 1);
            updates.add(new Object[]{number, domain});
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_costdomain set fgroupnumber = ? where fid = ?", updates);
    }

    /** Transfers between two different cost domains: out domain and in domain of each group record. */
    static List<DynamicObject> getTransfers() {
        QFilter filter = new QFilter("outcostdomain", "!=", 0L);
        filter.and("incostdomain", "!=", 0L);
        return QueryServiceHelper.query("cal_bizgrouprecord", "outcostdomain,incostdomain", filter.toArray());
    }

    private static Long root(Map<Long, Long> parents, Long domain) {
        Long parent = parents.get(domain);
        // Follows parents to the root without shortening the path; an unknown domain gives null.
        return parent == null || parent.equals(domain) ? parent : root(parents, parent);
    }
}
