/*
 * Provides static helpers for project team handling: it limits a user picker to enabled
 * business-partner users, looks up a user's main organization and linked partner, and applies a
 * change of project leader. changeProjLeader loads the project and checks whether a pmas_team
 * record of type NEW exists. If one does, the old leader's pmas_nowteam row is removed, the new
 * leader is added and an adjustment record is generated from snapshots of the team taken
 * beforehand. Otherwise a new audited team record and a single current-team row for the new leader
 * are saved. There is no shared state; every step reads and writes through the platform service
 * helpers.
 */
package kd.pmgt.pmas.business.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmas.business.helper.projadjust.ChLeaderGenerateTeamAdjust;
import kd.pmgt.pmas.business.helper.projadjust.GenerateParam;
import kd.pmgt.pmas.business.helper.projadjust.GenerateParamBuilder;
import kd.pmgt.pmas.business.helper.projadjust.IGenerateTeamAdjust;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;

public class ProjectTeamHelper {

    /**
     * 外部人员F7：仅显示启用的商务伙伴用户
     */
    public static void beforeF7OutPartner(FormShowParameter formShowParameter) {
        // These custom parameters are set on every call, even when no id filter is added later.
        formShowParameter.setCustomParam("isOnlyShowExternalUser", true);
        formShowParameter.setCustomParam("externalUserType", "all");
        formShowParameter.setCustomParam("isIncludeAllSub", true);

        //启用的外部联系人
        QFilter qFilter = new QFilter("enable", "=", true);
        // Only the user reference of each enabled partner-user record is needed to build the id
        // filter.
        DynamicObjectCollection partnerUser = QueryServiceHelper.query("bos_bizpartneruser",
                "id,user"
                , new QFilter[]{qFilter});
        // Collecting into a set collapses users that appear on more than one partner-user record.
        Set<Long> userIds = partnerUser.stream().map(o -> o.getLong("user")).collect(Collectors.toSet());
        // With no enabled partner users, no id filter is added and the list is narrowed only by
        // the custom parameters above.
        if (userIds.size() > 0) {
            // The cast requires the caller to pass a list show parameter; any other
            // FormShowParameter fails here with ClassCastException.
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            listShowParameter.getListFilterParameter().getQFilters().add(
                    new QFilter("id", "in", userIds));
        }
    }

    /**
     * 获得用户主管理组织
     */
    public static DynamicObject getUserAdminOrgId(long userId) {
        long orgId = UserServiceHelper.getUserMainOrgId(userId);
        // A zero organization id is treated as no main organization, so null is returned without
        // loading anything.
        if (orgId == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,name,number");
    }

    /**
     * 获得关联用户的外部人员
     */
    public static DynamicObject getBizPartner(Object partnerId) {
        // The filter matches on the partner-user record's user id, so the argument must be a user
        // id; null is returned when no such record exists.
        QFilter qFilter = new QFilter("user.id", "=", partnerId);
        DynamicObject partnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "id,bizpartner",
                new QFilter[]{qFilter});
        return partnerUser != null ? partnerUser.getDynamicObject("bizpartner") : null;
    }

    /**
     * 更换项目负责人
     * 已有项目团队时移除现团队中原负责人并添加当前负责人，否则生成项目团队
     */
    public static void changeProjLeader(DynamicObject obj) {
        DynamicObject nowLeaderObj = obj.getDynamicObject("nowleader");
        String nowTelNo = obj.getString("nowleadertelno");
        DynamicObject oriLeaderObj = obj.getDynamicObject("orileader");
        String oriTelNo = obj.getString("orileadertelno");
        Object projectID = obj.get("project");
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectID, "bd_project");
        // If the project referenced by the bill cannot be loaded, the leader change is silently
        // skipped.
        if (projectObj == null) {
            return;
        }
        //是否已生成项目团队
        Boolean exsitsProjectTeam = exsitsProjectTeam(projectObj);
        // An existing team is adjusted in place; only a project with no NEW-type team gets a team
        // created from scratch.
        if (exsitsProjectTeam) {
            createTeamAdjust(projectObj, oriLeaderObj, oriTelNo, nowLeaderObj, nowTelNo);
        } else {
            //生成项目团队
            createProjectTeam(projectObj, nowLeaderObj, nowTelNo);
        }
    }

    private static Boolean exsitsProjectTeam(DynamicObject projectObj) {
        DynamicObject[] projectTeams = BusinessDataServiceHelper.load("pmas_team", "id",
                new QFilter[]{new QFilter("project", "=", projectObj.getPkValue())
                        .and(new QFilter("type", "=", BillTypeEnum.NEW))});
        // Records of other types for the same project are not counted, so they do not stop a new
        // team from being created.
        return projectTeams != null && projectTeams.length > 0;
    }

    private static void createTeamAdjust(DynamicObject projectObj,
                                         DynamicObject oriLeaderObj, String oriTelNo, DynamicObject nowLeaderObj, String nowTelNo) {
        // Both member snapshots are taken before the old leader is deleted, so the adjustment
        // generator receives the membership as it was before the change.
        DynamicObject[] preNowTeamMenbers = ProjectApprovalHelper.getNowTeamMenbers(projectObj);
        DynamicObject[] preOutNowTeamMenbers = ProjectApprovalHelper.getOutNowTeamMenbers(projectObj);
        // The removal runs before the membership check, so the check below sees the team without
        // the old leader's row.
        ProjectTeamHelper.delLeaderFromNowTeam(projectObj, oriLeaderObj, oriTelNo, TeamAdjustDescEnum.CHANGE_LEADER);
        // 新负责人已在现项目团队中则不再处理
        boolean existsProjLeader = ProjectApprovalHelper.existsProjLeader(nowLeaderObj, projectObj);
        // When the new leader is already a current member, the method returns after the removal
        // and no adjustment record is generated.
        if (existsProjLeader) {
            return;
        }
        Boolean saveResult = ProjectApprovalHelper.createnNowTeam(projectObj, nowLeaderObj, nowTelNo,
                TeamAdjustDescEnum.CHANGE_LEADER, true);
        // The adjustment record is generated only when the new current-team row was saved
        // successfully.
        if (saveResult) {
            GenerateParam generateParam = GenerateParamBuilder.generateParam()
                    .withProjectObj(projectObj)
                    .withPreNowTeamMenbers(preNowTeamMenbers)
                    .withPreOutNowTeamMenbers(preOutNowTeamMenbers)
                    .withProjLeaderObj(nowLeaderObj)
                    .withOriProjLeaderObj(oriLeaderObj)
                    .withTelNo(nowTelNo)
                    .withOriTelNo(oriTelNo)
                    .build();
            IGenerateTeamAdjust generateTeamAdjust = new ChLeaderGenerateTeamAdjust();
            generateTeamAdjust.generateTeamAdjust(generateParam, TeamAdjustDescEnum.CHANGE_LEADER);
        }
    }

    /**
     * 创建项目团队
     */
    private static void createProjectTeam(DynamicObject projectObj, DynamicObject nowLeaderObj, String nowTelNo) {
        DynamicObject projTeamObj = BusinessDataServiceHelper.newDynamicObject("pmas_team");
        projTeamObj.set("project", projectObj);
        // The new team is saved directly in checked status, with the current user as creator,
        // modifier and auditor, so it skips the usual submit and audit steps.
        projTeamObj.set("billstatus", StatusEnum.CHECKED.getValue());
        projTeamObj.set("type", BillTypeEnum.NEW);
        projTeamObj.set("proleader", nowLeaderObj);
        projTeamObj.set("leaderconttype", nowTelNo);
        // The project is reloaded from cache to read its creating organization and name, and the
        // local variable is replaced, so the current-team row saved below refers to this reloaded
        // object.
        projectObj = BusinessDataServiceHelper.loadSingleFromCache(projectObj.getPkValue(), "bd_project");
        projTeamObj.set("org", projectObj.getDynamicObject("pmascreateorg"));
        String format = ResManager.loadKDString("%s_项目团队", "ProjectTeamHelper_0", "pmgt-pmas-business");
        // For a project named "Alpha", the format produces the bill number "Alpha_项目团队".
        String number = String.format(format, projectObj.get("name"));
        projTeamObj.set("billno", number);
        projTeamObj.set("description", TeamAdjustDescEnum.CHANGE_LEADER.getDesc());
        projTeamObj.set("creator", RequestContext.get().getCurrUserId());
        projTeamObj.set("createtime", TimeServiceHelper.now());
        projTeamObj.set("modifier", RequestContext.get().getCurrUserId());
        projTeamObj.set("modifytime", TimeServiceHelper.now());
        projTeamObj.set("auditor", RequestContext.get().getCurrUserId());//当前用户
        projTeamObj.set("auditdate", TimeServiceHelper.now());
        projTeamObj.set("issys", 1);

        // The creating organization is set only when the current user has a main organization;
        // otherwise the field stays empty.
        long userMainOrgId = UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
        if (userMainOrgId != 0) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(userMainOrgId, "bos_org");
            projTeamObj.set("createorg", org);
        }
        // 添加成员
        DynamicObjectCollection teamEntrys = projTeamObj.getDynamicObjectCollection("teamentry");
        // The new team gets exactly one entry, the new leader, marked with ischarge 1 and given
        // the leader role.
        DynamicObject teamMember = teamEntrys.addNew();
        teamMember.set("member", nowLeaderObj);
        DynamicObject projLeaderRoleObj = ProjectApprovalHelper.getProjLeaderRoleObj();
        teamMember.set("role", projLeaderRoleObj);
        teamMember.set("telno", nowTelNo);
        teamMember.set("note", TeamAdjustDescEnum.CHANGE_LEADER.getDesc());
        teamMember.set("ischarge", 1);
        // The team record and the current-team row are saved in two separate calls, so the team
        // record is already stored before the second save begins.
        SaveServiceHelper.save(new DynamicObject[]{projTeamObj});
        //更新现项目团队
        DynamicObject nowTeamObj = BusinessDataServiceHelper.newDynamicObject("pmas_nowteam");
        nowTeamObj.set("project", projectObj);
        nowTeamObj.set("seqno", -1);
        nowTeamObj.set("member", nowLeaderObj);
        nowTeamObj.set("role", projLeaderRoleObj);
        nowTeamObj.set("telno", nowTelNo);
        nowTeamObj.set("description", TeamAdjustDescEnum.CHANGE_LEADER.getDesc());
        nowTeamObj.set("ischarge", 1);
        SaveServiceHelper.save(new DynamicObject[]{nowTeamObj});
    }

    /**
     * 从项目成员表删除原项目经理
     *
     * @param projectObj    项目
     * @param projleaderObj 原项目经理
     */
    private static void delLeaderFromNowTeam(DynamicObject projectObj, DynamicObject projleaderObj, String telNo, TeamAdjustDescEnum descEnum) {
        // If either the project or the old leader is null, nothing is removed.
        if (projleaderObj != null && projectObj != null) {
            //查询出当前项目团队的原项目经理
            DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(projleaderObj, projectObj);
            // An old leader with no current-team row leaves the team unchanged.
            if (nowTeamObj == null) {
                return;
            }
            //删除
            OperationServiceHelper.executeOperate("delete", "pmas_nowteam",
                    new DynamicObject[]{nowTeamObj}, OperateOption.create());
        } else {
            return;
        }
    }

}
