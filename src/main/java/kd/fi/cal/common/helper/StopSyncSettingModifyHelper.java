/*
 * modifySetting upserts one row for each pairing of costing org and material. It loads the
 * existing row by org, storage org, material and type, or creates one. It sets the same fields
 * either way and saves all rows in one call.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes the bill-sync stop settings (cal_stopsyncsetting): one row per costing org, storage org, material and type. */
public class StopSyncSettingModifyHelper {

    /**
     * An empty org or material set leaves the list empty, so an empty array is saved.
     */
    public void modifySetting(Set<Long> calorgIds, Long storageOrgId, String type, Set<Long> ownerIds, Set<Long> matIds, boolean isStop, Date time) {
        List<DynamicObject> settings = new ArrayList<>();
        for (Long calorgId : calorgIds) {
            for (Long matId : matIds) {
                QFilter filter = new QFilter("calorg", "=", calorgId);
                // A null storage org is stored and matched as 0, so the same org-wide row is found
                // again on a later call.
                filter.and("storageorgunit", "=", storageOrgId == null ? 0L : storageOrgId);
                filter.and("material", "=", matId);
                filter.and("type", "=", type);
                DynamicObject[] found = BusinessDataServiceHelper.load("cal_stopsyncsetting", "id", filter.toArray());
                DynamicObject setting = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject("cal_stopsyncsetting");
                setting.set("calorg", calorgId);
                setting.set("storageorgunit", storageOrgId == null ? 0L : storageOrgId);
                setting.set("material", matId);
                setting.set("type", type);
                // On an existing row, isstop and modifytime are overwritten with this call's
                // values.
                setting.set("isstop", isStop);
                setting.set("modifytime", time);
                settings.add(setting);
            }
        }
        SaveServiceHelper.save(settings.toArray(new DynamicObject[0]));
    }
}
