package kd.fi.cal.business.calculate.billgroup;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** Marks transfer completion on cal bills and group records. */
public class GroupCompletedHelper {
    public static Set<Long> updateCalBill(Set<Long> bizEntryIds, boolean isLast, DynamicObject[] calBills) {
        throw new UnsupportedOperationException("GAPS §6");
    }

    public static void updateGroupRecord(Set<Long> trueCalEntryIds, Set<Long> falseCalEntryIds) {
        throw new UnsupportedOperationException("GAPS §6");
    }

    public static void updateGroupRecord4Chargeoff(Set<Long> trueIds, Set<Long> falseIds) {
        throw new UnsupportedOperationException("GAPS §6");
    }
}
