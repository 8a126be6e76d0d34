package kd.bos.entity.operate.result;

/** Stand-in for the host platform: one message of an operation result. */
public interface IOperateInfo {
}
