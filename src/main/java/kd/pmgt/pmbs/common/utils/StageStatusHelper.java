/*
 * Project stages and statuses: the status timeline (pmas_prostatus) and the project's status. Stages
 * and statuses are bd_projectstatus records found by the numbers of ProjectStageEnum and
 * ProjectStatusEnum; a project's prostatus is its latest status (its stage when a change names no
 * status).
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

public class StageStatusHelper {
    /** Points the approval's timeline records at the approval's project. */
    public static void relateProject(DynamicObject approval) {
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_prostatus", "id,project",
                new QFilter[]{new QFilter("proapproval", "=", approval.getPkValue())});
        for (DynamicObject record : records) {
            record.set("project", approval.get("pro"));
        }
        SaveServiceHelper.save(records);
    }

    /** Adds the stage and status to the project's timeline and makes it the project's status. */
    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status) {
        DynamicObject stageObj = byNumber(stage.getValue());
        DynamicObject statusObj = status == null ? null : byNumber(status.getValue());
        addRecord(project, null, stageObj, statusObj, null);
        project.set("prostatus", statusObj != null ? statusObj : stageObj);
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /** Starts the approval's timeline: the proposal stage, in approval; the approval takes that status. */
    public static void initProStatus(DynamicObject approval) {
        DynamicObject statusObj = byNumber(ProjectStatusEnum.APPROVAL_IN.getValue());
        addRecord(approval.getDynamicObject("pro"), approval, byNumber(ProjectStageEnum.PROPOSALSTAGE_S.getValue()), statusObj,
                approval.getString("billname"));
        approval.set("prostatus", statusObj);
    }

    private static void addRecord(DynamicObject project, DynamicObject approval, DynamicObject stageObj, DynamicObject statusObj,
                                  String remarks) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("pmas_prostatus");
        record.set("project", project);
        record.set("proapproval", approval);
        record.set("projectstage", stageObj);
        record.set("projectstatus", statusObj);
        record.set("stagename", stageObj == null ? null : stageObj.getString("name"));
        record.set("remarks", remarks);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static DynamicObject byNumber(String number) {
        return BusinessDataServiceHelper.loadSingle("bd_projectstatus", "id,name", new QFilter[]{new QFilter("number", "=", number)});
    }
}
