package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Orders the cost domains of each group for calculation: a transfer's out domain comes before its
 * in domain; where cycles leave no such domain, the lowest id of a cycle that no other remaining
 * domain feeds goes next. The order is written as each domain's sequence within its group.
 */
public class AutoSortServic {

    public void sort() {
        sort(null);
    }

    /** Sorts the groups of those domains again, or every group when no keys are given. */
    public void sort(Set<Long> domainKeys) {
        QFilter filter = null;
        if (domainKeys != null) {
            Set<Object> groups = new HashSet<>();
            // Only the groups containing those domains are resorted. An empty key set selects no
            // group.
            QueryServiceHelper.query("cal_costdomain", "groupnumber", new QFilter("id", "in", domainKeys).toArray()).forEach(d -> groups.add(d.get("groupnumber")));
            filter = new QFilter("groupnumber", "in", groups);
        }
        // Tree ordering visits groups by number and domains by ascending id, so findFirst picks
        // the lowest id.
        Map<Integer, Set<Long>> groups = new TreeMap<>();
        for (DynamicObject domain : QueryServiceHelper.query("cal_costdomain", "id,groupnumber", filter == null ? null : filter.toArray())) {
            groups.computeIfAbsent(domain.getInt("groupnumber"), k -> new TreeSet<>()).add(domain.getLong("id"));
        }
        Map<Long, Set<Long>> successors = new HashMap<>();
        for (DynamicObject link : CostDomainGroupHelper.getTransfers()) {
            // Self-transfers are dropped; otherwise a domain would feed itself and could never
            // come first.
            if (link.getLong("outcostdomain") != link.getLong("incostdomain")) {
                successors.computeIfAbsent(link.getLong("outcostdomain"), k -> new HashSet<>()).add(link.getLong("incostdomain"));
            }
        }
        List<Object[]> updates = new ArrayList<>();
        for (Set<Long> remaining : groups.values()) {
            int seq = 0;
            while (!remaining.isEmpty()) {
                // Picks the lowest remaining domain that no remaining domain transfers into. Edges
                // from domains already placed or in other groups no longer count.
                Long next = remaining.stream().filter(d -> remaining.stream().noneMatch(o -> successors.getOrDefault(o, Set.of()).contains(d)))
                        .findFirst().orElseGet(() -> firstOfSourceCycle(remaining, successors));
                remaining.remove(next);
                // The sequence restarts at 1 in each group.
                updates.add(new Object[]{++seq, next});
            }
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_costdomain set fseq = ? where fid = ?", updates);
    }

    /** The lowest domain of a cycle that no other remaining domain reaches. */
    private static Long firstOfSourceCycle(Set<Long> remaining, Map<Long, Set<Long>> successors) {
        Map<Long, Set<Long>> reached = new HashMap<>();
        remaining.forEach(d -> reached.put(d, reach(d, successors, remaining)));
        // d qualifies when every domain reaching d is also reached from d, so nothing outside d's
        // cycle feeds it. A finite graph always has such a cycle, so get() finds one.
        return remaining.stream().filter(d -> remaining.stream().allMatch(o -> !reached.get(o).contains(d) || reached.get(d).contains(o)))
                .findFirst().get();
    }

    /** The remaining domains that transfers lead to from that domain, directly or through others. */
    private static Set<Long> reach(Long from, Map<Long, Set<Long>> successors, Set<Long> remaining) {
        Set<Long> reached = new HashSet<>();
        // Used as a stack, giving a depth-first walk. The start domain counts as reached only if a
        // cycle leads back to it.
        Deque<Long> todo = new ArrayDeque<>(List.of(from));
        while (!todo.isEmpty()) {
            for (Long d : successors.getOrDefault(todo.pop(), Set.of())) {
                if (remaining.contains(d) && reached.add(d)) {
                    todo.push(d);
                }
            }
        }
        return reached;
    }
}
