package kd.bos.dataentity;

/** Stand-in for the host platform: named options handed to an operation; no operation here reads them. */
public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
