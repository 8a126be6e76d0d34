package kd.fi.cal.business.calculate.billgroup;

import java.util.Set;

/** Orders the cost domains of each group for calculation. */
public class AutoSortServic {
    public void sort() {
        throw new UnsupportedOperationException("GAPS §12");
    }

    public void sort(Set<Long> domainKeys) {
        throw new UnsupportedOperationException("GAPS §12");
    }
}
