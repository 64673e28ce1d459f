/*
 * Generates the team adjustment bill of a change of project leader, stored audited as the system
 * made it: nowteamentry and outnowteamentry hold the team before the change (what an unaudit
 * restores), chdteamentry and outchdteamentry the team after it (the internal one as now stored;
 * the external one is not changed by a leader change), and chteamentry the change itself: the old
 * leader's row removed, when he led the team before, and the new leader added.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;

public class ChLeaderGenerateTeamAdjust implements IGenerateTeamAdjust {
    /**
     * Builds one bill in memory and saves it once at the end, so a step that throws leaves nothing
     * saved. param.projectObj, preNowTeamMenbers and preOutNowTeamMenbers must not be null, since
     * they are read or iterated.
     */
    @Override
    public void generateTeamAdjust(GenerateParam param, TeamAdjustDescEnum descEnum) {
        DynamicObject project = param.projectObj;
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("pmas_teamadjust");
        // The time and user are read once, so the create and audit fields and the bill number all
        // carry the same instant.
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        adjust.set("project", project);
        adjust.set("type", BillTypeEnum.ADJUST.getValue());
        adjust.set("billstatus", StatusEnum.CHECKED.getValue());
        // The number is the project number, an underscore, then 17 digits of the time down to the
        // millisecond: year, month, day, hour, minute, second, millisecond.
        adjust.set("billno", project.getString("number") + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now));
        // The localized pattern holds one %s, which takes the project name.
        adjust.set("billname", String.format(ResManager.loadKDString("%s_项目团队调整", "ChLeaderGenerateTeamAdjust_0",
                "pmgt-pmas-business"), project.get("name")));
        adjust.set("proleader", param.projLeaderObj);
        adjust.set("leaderconttype", param.telNo);
        adjust.set("org", project.get("pmascreateorg"));
        adjust.set("description", descEnum.getDesc());
        adjust.set("creator", userId);
        adjust.set("createtime", now);
        adjust.set("auditor", userId);
        adjust.set("auditdate", now);
        adjust.set("issys", true);
        // The leader role key is loaded once. It both finds the old leader's row and is the role
        // of the DELETE and ADD change rows.
        Object leaderRoleId = ProjectApprovalHelper.getProjLeaderRoleObj().getPkValue();
        // Every pre-change internal member is copied to the before side, with its ischarge flag
        // stored as ischargepre.
        for (DynamicObject m : param.preNowTeamMenbers) {
            addRow(adjust, "nowteamentry", "member", m.get("member"), "role", m.get("role"), "ischargepre",
                    m.get("ischarge"), "telno", m.get("telno"), "note", m.get("description"));
            // A DELETE row is added only when an old leader is given and a row matches both his
            // member key and the leader role. Each such row adds one DELETE. member_id and role_id
            // are compared with equals, so they must not be null.
            if (param.oriProjLeaderObj != null && m.get("member_id").equals(param.oriProjLeaderObj.getPkValue())
                    && m.get("role_id").equals(leaderRoleId)) {
                addRow(adjust, "chteamentry", "chmember", param.oriProjLeaderObj, "chrole", leaderRoleId,
                        "chtelno", param.oriTelNo, "chtype", "DELETE");
            }
        }
        // The ADD row for the new leader is added in every case, also when no DELETE row was
        // found.
        addRow(adjust, "chteamentry", "chmember", param.projLeaderObj, "chrole", leaderRoleId,
                "chtelno", param.telNo, "chtype", "ADD");
        // The after side comes from the project's team as loaded at this point, not from param.
        for (DynamicObject m : ProjectApprovalHelper.getNowTeamMenbers(project)) {
            addRow(adjust, "chdteamentry", "chdmember", m.get("member"), "chdrole", m.get("role"), "ischargechd",
                    m.get("ischarge"), "chdtelno", m.get("telno"), "chdnote", m.get("description"));
        }
        // Both external sides are filled from the same pre-change rows, so they hold the same
        // members. Only the after side also takes outbizparter, as outchdbizpartner.
        for (DynamicObject m : param.preOutNowTeamMenbers) {
            addRow(adjust, "outnowteamentry", "outmember", m.get("member"), "outrole", m.get("role"), "outtelno",
                    m.get("telno"), "outnote", m.get("description"), "outpartner", m.get("outpartner"),
                    "outroleobj", m.get("roleobj"));
            addRow(adjust, "outchdteamentry", "outchdmember", m.get("member"), "outchdrole", m.get("role"),
                    "outchdtelno", m.get("telno"), "outchdnote", m.get("description"), "outchdpartner",
                    m.get("outpartner"), "outchdroleobj", m.get("roleobj"), "outchdbizpartner", m.get("outbizparter"));
        }
        SaveServiceHelper.save(new DynamicObject[]{adjust});
    }

    /**
     * fieldValues alternate a field name and its value. For example, ("chtype", "ADD") sets one
     * field on the new row. An odd count throws on the last name, and a name that is not a String
     * throws ClassCastException.
     */
    private static void addRow(DynamicObject bill, String entry, Object... fieldValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }
}
