package kd.fi.cal.business.balance;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** The dimension fields that key a balance row. */
public class BalanceDimFieldParser {
    /**
     * The order is significant: callers key balances by position in this list.
     */
    private static final String[] DIMS = {"costaccount", "storageorgunit", "warehouse", "location", "material", "mversion", "assist", "lot",
        "ownertype", "owner", "project", "configuredcode", "tracknumber", "invtype", "invstatus"};

    /** A new mutable set of the dimensions; the cost element and sub-element come last unless excluded. */
    public Set<String> getBalanceFields(boolean withoutCostElement, boolean withoutCostSubElement) {
        // LinkedHashSet keeps DIMS order. Each call returns a fresh set that callers may change.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(DIMS));
        if (!withoutCostElement) {
            fields.add("costelement");
        }
        if (!withoutCostSubElement) {
            fields.add("costsubelement");
        }
        return fields;
    }
}
