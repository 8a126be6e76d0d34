package kd.bos.login.actions;

/** Stand-in for the host platform: JSON serialization, handed on to the data-entity one. */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }
}
