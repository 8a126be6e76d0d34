package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.Set;

/** Writes the bill-sync stop settings. */
public class StopSyncSettingModifyHelper {
    public void modifySetting(Set<Long> calorgIds, Long storageOrgId, String type, Set<Long> ownerIds, Set<Long> matIds, boolean isStop, Date time) {
        throw new UnsupportedOperationException("GAPS §9");
    }
}
