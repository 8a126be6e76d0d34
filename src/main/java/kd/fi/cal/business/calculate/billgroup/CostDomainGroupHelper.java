package kd.fi.cal.business.calculate.billgroup;


/** Groups cost domains linked by transfers. */
public class CostDomainGroupHelper {
    public void rebuildCostDomainGroup() {
        throw new UnsupportedOperationException("GAPS §12");
    }
}
