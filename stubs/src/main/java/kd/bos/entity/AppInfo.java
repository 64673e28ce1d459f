/* Stand-in of the platform class, written from its callers in this project: an application and the cloud it belongs to. */
package kd.bos.entity;

public class AppInfo {
    private final String cloudNum;

    public AppInfo(String cloudNum) {
        this.cloudNum = cloudNum;
    }

    public String getCloudNum() {
        return cloudNum;
    }
}
