package kd.fi.cal.business.calculate.billgroup;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Marks transfer completion: the last-entry flag of cal bill entries, the completed flags of group records. */
public class GroupCompletedHelper {

    /** Sets islastentry on the entries of those business entries that differ, saves, and returns the changed cal entry ids. */
    public static Set<Long> updateCalBill(Set<Long> bizEntryIds, boolean isLast, DynamicObject[] calBills) {
        // Only entries whose flag actually changes are returned.
        Set<Long> changed = new HashSet<>(16);
        for (DynamicObject bill : calBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                if (bizEntryIds.contains(entry.getLong("bizbillentryid")) && entry.getBoolean("islastentry") != isLast) {
                    entry.set("islastentry", isLast);
                    changed.add(entry.getLong("id"));
                }
            }
        }
        // Every given bill is saved, changed or not.
        SaveServiceHelper.save(calBills);
        return changed;
    }

    /** The completed flag of the group records whose in or out cal entry is among those ids. */
    public static void updateGroupRecord(Set<Long> trueCalEntryIds, Set<Long> falseCalEntryIds) {
        // Each call loads and saves separately, in this order. A record matching both sets ends up
        // false.
        setFlag("iscompleted", true, calEntryFilter(trueCalEntryIds));
        setFlag("iscompleted", false, calEntryFilter(falseCalEntryIds));
    }

    /** The charge-off completed flag of the group records of those ids. */
    public static void updateGroupRecord4Chargeoff(Set<Long> trueIds, Set<Long> falseIds) {
        // As above, false is applied last and wins for an id in both sets.
        setFlag("ischargeoffcompleted", true, new QFilter("id", "in", trueIds));
        setFlag("ischargeoffcompleted", false, new QFilter("id", "in", falseIds));
    }

    private static QFilter calEntryFilter(Set<Long> calEntryIds) {
        // A record matches through either its in side or its out side.
        return new QFilter("incalentryid", "in", calEntryIds).or(new QFilter("outcalentryid", "in", calEntryIds));
    }

    private static void setFlag(String field, boolean value, QFilter filter) {
        // Loads only id and the flag being set.
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_bizgrouprecord", "id," + field, filter.toArray());
        for (DynamicObject record : records) {
            record.set(field, value);
        }
        SaveServiceHelper.save(records);
    }
}
