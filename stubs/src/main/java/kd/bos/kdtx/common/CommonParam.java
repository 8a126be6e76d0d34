package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform: the parameter map of an eventual-consistency call. */
public class CommonParam extends HashMap<Object, Object> {
    public Map getAll() {
        return this;
    }
}
