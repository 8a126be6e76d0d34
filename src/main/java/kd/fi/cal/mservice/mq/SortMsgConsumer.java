/*
 * Consumes sorting messages and runs the daily sort only when the DAILY_SORT database parameter is
 * on. A set of keys in the payload sorts only those keys. A null payload rebuilds the cost-domain
 * groups and then sorts everything, guarded by two per-account distributed locks. The message is
 * acked on success and denied on any Throwable.
 */
package kd.fi.cal.mservice.mq;

import java.util.Set;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class SortMsgConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(SortMsgConsumer.class);

    @Override
    public void onMessage(Object payload, String messageId, boolean redelivered, MessageAcker acker) {
        try {
            logger.info("SortMsgConsumer-开始消费消息");
            Set<Long> sortDmKeys = (Set<Long>) payload;
            // A null parameter value would fail on unboxing, and the catch below turns that into a
            // deny.
            Boolean isSort = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_SORT);
            if (isSort) {
                AutoSortServic sortService = new AutoSortServic();
                // A null payload is the request for a full rebuild rather than a keyed sort.
                if (sortDmKeys == null) {
                    try (DLock lock = DLock.create("calRebuildSortConsummer_0" + CacheKeyUtil.getAcctId(), this.getClass().getName() + "calRebuildSortConsummer")) {
                        // If another consumer holds the first lock, this message is acked without
                        // doing any work.
                        if (lock.tryLock()) {
                            try (DLock subLock = DLock.create("calRebuildSortConsummer_1" + CacheKeyUtil.getAcctId(), this.getClass().getName() + "calRebuildSortConsummer")) {
                                // take the second lock before releasing the first, so at most one rebuild waits behind a running one
                                subLock.lock();
                                lock.unlock();
                                new CostDomainGroupHelper().rebuildCostDomainGroup();
                                sortService.sort();
                            }
                        }
                    }
                } else {
                    sortService.sort(sortDmKeys);
                }
            }
            // Also reached when daily sorting is disabled, so those messages are acknowledged and
            // dropped.
            acker.ack(messageId);
        } catch (Throwable e) {
            logger.error("SortMsgConsumer onMessage", e);
            // Catching Throwable means errors as well as exceptions lead to a deny instead of
            // escaping the consumer.
            acker.deny(messageId);
        }
    }
}
