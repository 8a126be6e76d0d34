package kd.fi.cal.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.process.ErrorMsg;

/** Locks the bills of one sync action against other syncs of the same bills. */
public class SyncLockHelper implements AutoCloseable {
    public SyncLockHelper(String action, DynamicObject[] bills) {
    }

    public void setNoRetry(boolean noRetry) {
        throw new UnsupportedOperationException("GAPS §7");
    }

    public List<ErrorMsg> lock() {
        throw new UnsupportedOperationException("GAPS §7");
    }

    @Override
    public void close() {
    }
}
