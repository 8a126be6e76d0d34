package kd.bos.servicehelper.org.model;

/** Stand-in for the host platform: the org views; accounting is the one the cal app reads. */
public enum OrgViewTypeEnum {
    IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
