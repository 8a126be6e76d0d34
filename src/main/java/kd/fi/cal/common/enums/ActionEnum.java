/*
 * Each constant carries the lowercase name that CalProcessHandle compares exactly against the
 * incoming action name.
 */
package kd.fi.cal.common.enums;

/** The bill-sync actions. */
public enum ActionEnum {
    SUBMIT("submit"), UN_SUBMIT("unsubmit"), AUDIT("audit"), UN_AUDIT("unaudit"), MATERIALWRITEOFF("materialwriteoff"),
    PUR_WRITEOFF("purwriteoff"), SALE_WRITEOFF("salewriteoff"), REESTIMATE("reestimate"), UN_REESTIMATE("unreestimate");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
