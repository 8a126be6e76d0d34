package kd.bos.entity.param;

/** Stand-in for the host platform: which app and org an app parameter is read for (every org view reads the same here). */
public class AppParam {
    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public void setViewType(String viewType) {
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
