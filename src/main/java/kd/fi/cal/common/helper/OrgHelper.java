package kd.fi.cal.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Org relations the cal app needs. */
public class OrgHelper {
    /** Ids of the storage orgs (function "05") whose accounting org is that costing org. */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calorgId) {
        QFilter filter = new QFilter("accountingorg", "=", calorgId);
        // A substring match on the functions text. For example, ",01,05," matches.
        filter.and("functions", "like", "%05%");
        return QueryServiceHelper.query("bos_org", "id", filter.toArray()).stream()
                .map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
