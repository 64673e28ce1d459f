/*
 * Why a project team changed; its description is written into the team rows.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TeamAdjustDescEnum {
    PROJ_APPROVE("项目立项", "TeamAdjustDescEnum_0"),
    CHANGE_LEADER("项目负责人变更", "TeamAdjustDescEnum_1");

    private final String desc;
    private final String resourceId;

    TeamAdjustDescEnum(String desc, String resourceId) {
        this.desc = desc;
        this.resourceId = resourceId;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resourceId, "pmgt-pmbs-common", new Object[0]);
    }
}
