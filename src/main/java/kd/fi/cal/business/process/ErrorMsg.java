package kd.fi.cal.business.process;


/** One error of a bill-sync step. */
public class ErrorMsg {
    /**
     * Fixed at construction; the text is kept exactly as given.
     */
    private final String errorMsg;

    public ErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
