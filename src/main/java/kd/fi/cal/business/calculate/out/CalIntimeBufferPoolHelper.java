package kd.fi.cal.business.calculate.out;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** The in-time calculation buffer pool (cal_intimebufferpool): bills waiting for in-time calculation. */
public class CalIntimeBufferPoolHelper {
    /** Takes those bills out of the pool and returns the ids that may now be deleted. */
    public static Set<Long> removeBufferPoolRevBill(String entity, Set<Long> ids) {
        QFilter filter = new QFilter("billid", "in", ids);
        // Pool rows of the same bill id under another entity are kept.
        filter.and("billentity", "=", entity);
        DeleteServiceHelper.delete("cal_intimebufferpool", filter.toArray());
        // The given ids come back unchanged, whether or not they were in the pool.
        return ids;
    }
}
