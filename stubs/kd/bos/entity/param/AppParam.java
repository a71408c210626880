// Stand-in of the host platform API: key of an application parameter lookup.
package kd.bos.entity.param;

/**
 * Identifies the application parameters to load: application, organization and view type.
 */
public class AppParam {

    private String appId;
    private long orgId;
    private String viewType;

    public AppParam() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
