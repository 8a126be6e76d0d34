package kd.bos.entity.operate.result;

/** Stand-in for the host platform: an error or validation message of an operation. */
public class OperateInfo implements IOperateInfo {
    private final String message;

    public OperateInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
