package kd.fi.cal.common.helper;

/** Repairs standard cost on a standard cost difference bill; otherwise as RepairStandardCostHelper. */
public class NewRepairStandardCostHelper extends RepairStandardCostHelper {
    public NewRepairStandardCostHelper(Long calorgId) {
        super(calorgId);
    }

    /**
     * Only the bill entity differs. The bill must have every field that createDiffBill sets.
     */
    @Override
    protected String getBillEntity() {
        return "cal_stdcostdiffbill";
    }
}
