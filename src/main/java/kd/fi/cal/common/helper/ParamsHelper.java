/*
 * getAppParam reads one parameter of the fixed app id for an org, in the accounting view, from the
 * parameter cache. getMultifactoryaccountByCalOrg builds on it.
 */
package kd.fi.cal.common.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The cal app's parameters of a costing org, read in the accounting org view. */
public class ParamsHelper {
    private static final String CAL_APP_ID = "/KIUHEXROK3D";

    public static Object getAppParam(Long orgId, String key) {
        AppParam appParam = new AppParam(CAL_APP_ID, orgId);
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    public static boolean getMultifactoryaccountByCalOrg(Long orgId) {
        // Only Boolean.TRUE counts as true; null or a value of any other type reads as false.
        return Boolean.TRUE.equals(getAppParam(orgId, "multifactoryaccount"));
    }
}
