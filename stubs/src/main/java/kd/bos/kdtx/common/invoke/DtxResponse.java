package kd.bos.kdtx.common.invoke;

/** Stand-in for the host platform: the reply of an eventual-consistency call. */
public class DtxResponse {
}
