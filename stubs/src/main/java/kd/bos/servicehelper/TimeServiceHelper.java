package kd.bos.servicehelper;

import java.util.Date;

/** Stand-in for the host platform: the server time, the JVM clock here. */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
