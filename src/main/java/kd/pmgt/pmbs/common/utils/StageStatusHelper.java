/*
 * Project stages and statuses: the status timeline (pmas_prostatus) and the project's status.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

public class StageStatusHelper {
    public static void relateProject(DynamicObject approval) {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }

    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status) {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }

    public static void initProStatus(DynamicObject approval) {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }
}
