package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.fi.cal.business.process.ErrorMsg;

/**
 * Locks the bills of a sync action so that no other sync works on the same bill at once: one
 * platform lock per bill. Without retry a bill locked elsewhere is reported at once; with retry
 * the lock waits. close() releases what was taken.
 */
public class SyncLockHelper implements AutoCloseable {
    private final DynamicObject[] bills;
    private final List<DLock> locks = new ArrayList<>();
    private boolean noRetry;

    /**
     * action is not kept. The lock key is only the entity name and primary key, so every sync
     * action on a bill uses the same lock.
     */
    public SyncLockHelper(String action, DynamicObject[] bills) {
        this.bills = bills;
    }

    public void setNoRetry(boolean noRetry) {
        this.noRetry = noRetry;
    }

    /** Locks every bill; the bills already locked by another sync come back as errors. */
    public List<ErrorMsg> lock() {
        List<ErrorMsg> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DLock lock = DLock.create("fi-cal-billsync-" + bill.getDynamicObjectType().getName() + "-" + bill.getPkValue(), "cal bill sync");
            // Without retry, tryLock does not wait. A bill it fails to lock is reported and left
            // out of locks, so close never unlocks it.
            if (noRetry && !lock.tryLock()) {
                errors.add(new ErrorMsg(String.format(ResManager.loadKDString("单据%s正在被其他操作同步，请稍后再试。", "SyncLockHelper_0",
                        "fi-cal-business"), bill.getString("billno"))));
                continue;
            }
            if (!noRetry) {
                // With retry the call blocks until the lock is free, so lock() returns no errors.
                lock.lock();
            }
            locks.add(lock);
        }
        return errors;
    }

    @Override
    public void close() {
        locks.forEach(DLock::unlock);
        // Cleared so that a second close does not unlock again.
        locks.clear();
    }
}
