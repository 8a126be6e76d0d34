package kd.bos.servicehelper.org;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the host platform's org service: an org's functions are the comma list in bos_org. */
public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org != null && org.getString("functions") != null && Arrays.asList(org.getString("functions").split(",")).contains(function);
    }
}
