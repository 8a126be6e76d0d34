package kd.fi.cal.common.enums;

/** How a cost adjustment bill came to be. */
public enum CostAdjustBilCreateTypeEnum {
    FEE_SHARE("F"), FEE_ESTIMATE("G"), PUR_ADJUSTESTIMATE("H");

    private final String value;

    CostAdjustBilCreateTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The stored code. Re-estimate adjustment bills carry PUR_ADJUSTESTIMATE's code.
     */
    public String getValue() {
        return value;
    }
}
