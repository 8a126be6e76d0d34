package kd.fi.cal.business.calculate.out;

import java.util.Set;

/** The in-time calculation buffer pool. */
public class CalIntimeBufferPoolHelper {
    public static Set<Long> removeBufferPoolRevBill(String entity, Set<Long> ids) {
        throw new UnsupportedOperationException("GAPS §7");
    }
}
