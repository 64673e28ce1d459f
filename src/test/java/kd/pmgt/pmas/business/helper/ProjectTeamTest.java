/*
 * Exercises the team helpers against stored bills. The submit and unaudit checks cancel the
 * operation with a message naming the bill. Auditing and unauditing team and adjustment bills
 * rebuild the project's current team tables and the approval's manager list. The file also covers
 * the leader change flow, the outside partner picker and the user lookups. run reports the cancel
 * message or null, and column and managers read state back after each step; tests share stored
 * data, so each one uses its own projects and bill numbers.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.TestData.date;
import static kd.pmgt.pmas.business.helper.TestData.row;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static kd.pmgt.pmas.business.helper.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;

/** Team bills checked on submit/unaudit, current team rebuilt on audit, leader change, partner pickers. */
class ProjectTeamTest {
    /**
     * A saved role with a fixed id, used as the role on leader rows.
     */
    private static final DynamicObject LEADER = save("perm_role", "id", "117VXH+9X6P2");

    /**
     * Builds an unsaved bill with its type and billno set, followed by any extra field/value
     * pairs.
     */
    private static DynamicObject bill(String entity, String type, String billno, Object... fieldValues) {
        return set(set(BusinessDataServiceHelper.newDynamicObject(entity), "type", type, "billno", billno), fieldValues);
    }

    private static String run(boolean submit, DynamicObject... bills) {
        BeforeOperationArgs e = new BeforeOperationArgs(submit ? "submit" : "unaudit", bills);
        if (submit) {
            ProjTeamOpHelper.beforeDoSubmitOp(e);
        } else {
            ProjTeamOpHelper.beforeDoUnaudit(e);
        }
        return e.isCancel() ? e.getCancelMessage() : null;
    }

    /**
     * Returns one long field for each row of the entity that belongs to the project, in query
     * order.
     */
    private static List<Long> column(String entity, String field, DynamicObject project) {
        return QueryServiceHelper.query(entity, field, new QFilter[]{new QFilter("project", "=", project.getPkValue())})
                .stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    /**
     * The approval is reloaded from storage, so the list reflects what audit wrote.
     */
    private static List<Object> managers(DynamicObject approval) {
        return BusinessDataServiceHelper.loadSingle(approval.getPkValue(), "pmas_pro_approval")
                .getDynamicObjectCollection("promanager").stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    void submitCancelsTeamsWithoutMembersAndEmptyAdjustments() {
        DynamicObject user = save("bos_user", "name", "TEAMCHECK");
        DynamicObject team = bill("pmas_team", "NEW", "TEAMCHECK-T");
        DynamicObject adjust = bill("pmas_teamadjust", "ADJUST", "TEAMCHECK-A");
        DynamicObject ok = bill("pmas_team", "NEW", "TEAMCHECK-OK");
        row(ok, "teamentry", "member", user);
        assertNull(run(true, ok));
        // With ok, the memberless team and the empty adjustment passed together, only the team's
        // message comes back, so the check reports the first failing bill in the order the bills
        // are passed.
        assertEquals("单据编号：TEAMCHECK-T。团队无成员，无法提交。", run(true, ok, team, adjust));
        // An adjustment with no rows fails on its empty details. A chteamentry row alone moves it
        // to the no-members-after-adjustment message, and an outchdteamentry row lets it pass.
        assertEquals("单据编号：TEAMCHECK-A。“团队调整明细”为空，无法提交。", run(true, adjust));
        row(adjust, "chteamentry", "chmember", user);
        assertEquals("单据编号：TEAMCHECK-A。团队调整后无成员，无法提交。", run(true, adjust));
        row(adjust, "outchdteamentry", "outchdpartner", user);
        assertNull(run(true, adjust));
        // A saved adjustment is checked as stored, not as passed in.
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        adjust.getDynamicObjectCollection("chteamentry").clear();
        assertNull(run(true, adjust));
        // A bill whose type is neither NEW nor ADJUST is not checked, even with no members.
        assertNull(run(true, bill("pmas_team", "OTHER", "TEAMCHECK-X")));
    }

    @Test
    void unauditCancelsWhenLaterAdjustmentsOrAuditedAddMemberBillsExist() {
        DynamicObject p = save("bd_project", "number", "TEAMCHECK-P");
        DynamicObject team = save("pmas_team", "type", "NEW", "billno", "TEAMCHECK-N", "project", p, "createtime", date("2024-01-01"));
        assertNull(run(false, team));
        DynamicObject adjust = save("pmas_teamadjust", "type", "ADJUST", "billno", "TEAMCHECK-A1", "project", p,
                "createtime", date("2024-01-02"), "auditdate", date("2024-01-05"));
        // An adjustment created a day after the team blocks the team's unaudit, while the
        // adjustment itself, being the latest, passes.
        assertEquals("单据编号：TEAMCHECK-N。调整单已存在，无法反审核。", run(false, team));
        assertNull(run(false, adjust));
        // A2 is created on 01-06, after A1 was created on 01-02 and audited on 01-05, and now
        // blocks A1. A2 has no audit date, so a later adjustment blocks even while it is
        // unaudited.
        save("pmas_teamadjust", "type", "ADJUST", "billno", "TEAMCHECK-A2", "project", p, "createtime", date("2024-01-06"));
        assertEquals("单据编号：TEAMCHECK-A1。调整单已存在，无法反审核。", run(false, adjust));

        DynamicObject q = save("bd_project", "number", "TEAMCHECK-Q");
        DynamicObject qTeam = save("pmas_team", "type", "NEW", "billno", "TEAMCHECK-QN", "project", q);
        // Both member bills are AUDITED; only the one with billstatus C blocks the unaudit.
        save("pmas_addtmemberbill", "project", q, "billstatus", "B", "auditstatus", "AUDITED");
        assertNull(run(false, qTeam));
        save("pmas_addtmemberbill", "project", q, "billstatus", "C", "auditstatus", "AUDITED");
        assertEquals("单据编号：TEAMCHECK-QN。项目已存在审核同意的添加团队成员单，无法反审核。请直接调整团队。", run(false, qTeam));
    }

    @Test
    void auditRebuildsTheCurrentTeamAndUnauditRestoresIt() {
        DynamicObject p = save("bd_project", "number", "TEAMAUDIT-P");
        DynamicObject approval = save("pmas_pro_approval", "billno", "TEAMAUDIT-APP", "pro", p);
        DynamicObject a = save("bos_user", "name", "TEAMAUDIT-a");
        DynamicObject b = save("bos_user", "name", "TEAMAUDIT-b");
        DynamicObject c = save("bos_user", "name", "TEAMAUDIT-c");
        DynamicObject bp = save("bos_bizpartner");
        DynamicObject team = bill("pmas_team", "NEW", "TEAMAUDIT-N", "project", p);
        row(team, "teamentry", "member", a, "role", LEADER, "ischarge", true, "telno", "1");
        row(team, "teamentry", "member", b);
        row(team, "outerteamentry", "outpartner", c, "outbizpartner", bp);
        SaveServiceHelper.save(new DynamicObject[]{team});
        // Audit copies the members into the current team (a, then b) and bp into the outside
        // table's outbizparter column. The member in charge, a, becomes the approval's manager.
        ProjTeamOpHelper.doBeginAudit(new DynamicObject[]{team});
        assertEquals(List.of(a.getPkValue(), b.getPkValue()), column("pmas_nowteam", "member", p));
        assertEquals(List.of(bp.getPkValue()), column("pmas_outnowteam", "outbizparter", p));
        assertEquals(List.of(a.getPkValue()), managers(approval));

        // chdteamentry holds the changed team (b, now in charge). nowteamentry holds the team
        // before the change (a in charge, and c), and outnowteamentry holds b.
        DynamicObject adjust = bill("pmas_teamadjust", "ADJUST", "TEAMAUDIT-A", "project", p);
        row(adjust, "chdteamentry", "chdmember", b, "chdrole", LEADER, "ischargechd", true);
        row(adjust, "nowteamentry", "member", a, "role", LEADER, "ischargepre", true);
        row(adjust, "nowteamentry", "member", c);
        row(adjust, "outnowteamentry", "outpartner", b);
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        // Audit replaces the current team with the changed rows, so only b remains. The outside
        // table empties and b becomes the manager.
        ProjTeamOpHelper.doBeginAudit(new DynamicObject[]{adjust});
        assertEquals(List.of(b.getPkValue()), column("pmas_nowteam", "member", p));
        assertEquals(List.of(), column("pmas_outnowteam", "outpartner", p));
        assertEquals(List.of(b.getPkValue()), managers(approval));

        // Unaudit restores from the adjustment's before-change rows rather than from the team
        // bill. That gives members a and c, outside member b instead of c, and a as manager again.
        ProjTeamOpHelper.doBeginUnAudit(new DynamicObject[]{adjust});
        assertEquals(List.of(a.getPkValue(), c.getPkValue()), column("pmas_nowteam", "member", p));
        assertEquals(List.of(b.getPkValue()), column("pmas_outnowteam", "outpartner", p));
        assertEquals(List.of(a.getPkValue()), managers(approval));
        ProjTeamOpHelper.doBeginUnAudit(new DynamicObject[]{team});
        assertEquals(List.of(), column("pmas_nowteam", "member", p));
        assertEquals(List.of(), column("pmas_outnowteam", "outpartner", p));
        assertEquals(List.of(), managers(approval));
    }

    @Test
    void leaderChangeCreatesTheTeamOrSwapsTheLeaderWithAnAdjustment() {
        DynamicObject org = save("bos_org", "name", "LEADER");
        DynamicObject p = save("bd_project", "number", "LEADER-P", "name", "Alpha", "pmascreateorg", org);
        DynamicObject a = save("bos_user", "name", "LEADER-a");
        DynamicObject b = save("bos_user", "name", "LEADER-b");
        DynamicObject c = save("bos_user", "name", "LEADER-c");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        row(user, "entryentity", "dpt", org);
        SaveServiceHelper.save(new DynamicObject[]{user});
        // The current user gets a department row in org, the same org the project names as
        // pmascreateorg.
        RequestContext.get().setUserId((Long) user.getPkValue());
        // With no team yet and only a new leader, a team bill is created directly. Its billno is
        // the project name plus a fixed suffix, its billstatus is C, its type NEW and its create
        // org is org, with a as its first member.
        ProjectTeamHelper.changeProjLeader(save("pmas_changeleader", "project", p.getPkValue(), "nowleader", a));
        DynamicObject team = BusinessDataServiceHelper.loadSingle("pmas_team", new QFilter[]{new QFilter("project", "=", p.getPkValue())});
        assertEquals(List.of("Alpha_项目团队", "C", "NEW", org.getPkValue(), a.getPkValue()), List.of(team.get("billno"),
                team.get("billstatus"), team.get("type"), team.get("createorg_id"), team.getDynamicObjectCollection("teamentry").get(0).get("member_id")));
        assertEquals(List.of(a.getPkValue()), column("pmas_nowteam", "member", p));

        // With a team in place, the leader is swapped through one ADJUST bill. chteamentry
        // concatenates to DELETE plus a's id plus 111, and ADD plus b's id plus 222.
        ProjectTeamHelper.changeProjLeader(save("pmas_changeleader", "project", p.getPkValue(), "orileader", a,
                "orileadertelno", "111", "nowleader", b, "nowleadertelno", "222"));
        assertEquals(List.of(b.getPkValue()), column("pmas_nowteam", "member", p));
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", "id", new QFilter[]{
                new QFilter("project", "=", p.getPkValue()), new QFilter("type", "=", "ADJUST")});
        assertEquals(1, adjusts.length);
        Map<String, List<Object>> entries = Map.of("nowteamentry", List.of(a.getPkValue()), "chdteamentry", List.of(b.getPkValue()));
        entries.forEach((entry, members) -> assertEquals(members, adjusts[0].getDynamicObjectCollection(entry).stream()
                .map(r -> r.get(entry.equals("chdteamentry") ? "chdmember_id" : "member_id")).collect(Collectors.toList())));
        assertEquals(List.of("DELETE" + a.getPkValue() + "111", "ADD" + b.getPkValue() + "222"), adjusts[0]
                .getDynamicObjectCollection("chteamentry").stream().map(r -> r.getString("chtype") + r.get("chmember_id")
                        + r.get("chtelno")).collect(Collectors.toList()));

        // A new leader already leading the team: only the old leader's row goes, no adjustment.
        ProjectApprovalHelper.createnNowTeam(p, c, null, TeamAdjustDescEnum.CHANGE_LEADER, true);
        ProjectTeamHelper.changeProjLeader(save("pmas_changeleader", "project", p.getPkValue(), "orileader", b, "nowleader", c));
        // The adjustment count stays at one, from the previous swap.
        assertEquals(List.of(c.getPkValue()), column("pmas_nowteam", "member", p));
        assertEquals(1, BusinessDataServiceHelper.load("pmas_teamadjust", "id", new QFilter[]{
                new QFilter("project", "=", p.getPkValue()), new QFilter("type", "=", "ADJUST")}).length);
    }

    @Test
    void outPartnerPickerListsEnabledPartnerUsersAndUsersFindOrgAndPartner() {
        DynamicObject on = save("bos_user", "name", "PARTNER-on");
        DynamicObject off = save("bos_user", "name", "PARTNER-off");
        DynamicObject bp = save("bos_bizpartner");
        save("bos_bizpartneruser", "user", on, "bizpartner", bp, "enable", true);
        save("bos_bizpartneruser", "user", off, "bizpartner", bp, "enable", false);
        ListShowParameter list = new ListShowParameter();
        // The picker sets the three external-user params and a filter. Querying users with that
        // filter lists the enabled partner user and not the disabled one.
        ProjectTeamHelper.beforeF7OutPartner(list);
        assertEquals(Map.of("isOnlyShowExternalUser", true, "externalUserType", "all", "isIncludeAllSub", true), list.getCustomParams());
        List<Object> listed = QueryServiceHelper.query("bos_user", "id", list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                .stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertEquals(List.of(true, false), List.of(listed.contains(on.getPkValue()), listed.contains(off.getPkValue())));

        DynamicObject part = save("bos_org", "name", "PARTNER-part");
        DynamicObject main = save("bos_org", "name", "PARTNER-main");
        // The part-time row comes first, yet the admin org returned is main, the row without
        // ispartjob. off has no rows and gets null.
        row(on, "entryentity", "dpt", part, "ispartjob", true);
        row(on, "entryentity", "dpt", main);
        SaveServiceHelper.save(new DynamicObject[]{on});
        assertEquals(main.getPkValue(), ProjectTeamHelper.getUserAdminOrgId((Long) on.getPkValue()).getPkValue());
        assertNull(ProjectTeamHelper.getUserAdminOrgId((Long) off.getPkValue()));
        // The partner is found through the enabled partner-user link, and an id without such a
        // link (here an org's) gives null.
        assertEquals(bp.getPkValue(), ProjectTeamHelper.getBizPartner(on.getPkValue()).getPkValue());
        assertNull(ProjectTeamHelper.getBizPartner(main.getPkValue()));
    }
}
