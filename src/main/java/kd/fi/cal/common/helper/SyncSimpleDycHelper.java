package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reduced copies of business bills for the bill-sync queue: only the fields the handle reads
 * ("field" on the header, "entry.field" on an entry), references as ids.
 */
public class SyncSimpleDycHelper {

    /** Bill number, status and the fields that the mapping setting maps for the bill type, with their entries' ids. */
    public DynamicObject[] parse(DynamicObject[] bills) {
        // All bills are read as the first bill's type, so the array must be non-empty and of one
        // type.
        String billType = bills[0].getDynamicObjectType().getName();
        Set<String> fields = new HashSet<>(Arrays.asList("id", "billno", "billstatus"));
        // A bill type with no mapping setting keeps only id, billno and billstatus.
        for (String field : new CalFieldMapHelper().getBillFields(Collections.singleton(billType)).getOrDefault(billType, Collections.emptyMap()).values()) {
            fields.add(field);
            // Each entry field brings its entry's id so copied rows keep their key, e.g.
            // "billentry.qty" adds "billentry.id". A header field adds "id", which the set holds
            // once.
            fields.add(field.contains(".") ? field.split("\\.")[0] + ".id" : "id");
        }
        return copy(bills, fields);
    }

    /** Payable bills: org and each entry's source business entry and amount. */
    public DynamicObject[] parseParseEstimate(DynamicObject[] bills) {
        return copy(bills, new HashSet<>(Arrays.asList("id", "billno", "org", "entry.id", "entry.e_srcbillentryid", "entry.e_amount")));
    }

    /** Write-off records: the verified business entry and quantity. */
    public DynamicObject[] parseWriteOffDyc(DynamicObject[] bills) {
        return copy(bills, new HashSet<>(Arrays.asList("id", "billno", "billid", "billentryid", "billtype", "verifyqty", "org", "entry.id")));
    }

    /**
     * Each field is a header name or "entry.field", one level deep. Copies have the source's type
     * but only the listed fields.
     */
    private static DynamicObject[] copy(DynamicObject[] bills, Set<String> fields) {
        DynamicObject[] copies = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            copies[i] = new DynamicObject(bills[i].getDynamicObjectType());
            for (String field : fields) {
                String[] path = field.split("\\.");
                if (path.length == 1) {
                    // Header references are stored as their primary key, not as the loaded object.
                    copies[i].set(field, plain(bills[i].get(field)));
                    continue;
                }
                DynamicObjectCollection rows = bills[i].getDynamicObjectCollection(path[0]);
                DynamicObjectCollection copyRows = copies[i].getDynamicObjectCollection(path[0]);
                // Rows match by position: the r-th source row fills the r-th copy row, which the
                // first field to reach it adds. This keeps every entry field of one row on the
                // same copy row.
                for (int r = 0; r < rows.size(); r++) {
                    (r < copyRows.size() ? copyRows.get(r) : copyRows.addNew()).set(path[1], plain(rows.get(r).get(path[1])));
                }
            }
        }
        return copies;
    }

    /**
     * A reference becomes its primary key; other values, null included, pass unchanged.
     */
    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
