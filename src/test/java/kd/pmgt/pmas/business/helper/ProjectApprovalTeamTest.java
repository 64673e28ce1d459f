/*
 * Checks ProjectApprovalHelper's current-team functions on a saved project and two users: creating
 * current-team rows, finding the leader, the managers and the members, and the outer team.
 * synProjLeader is then checked on the approval's team entry, where it puts the leader's row
 * first. The project-leader role is saved with a fixed id, and the tests expect
 * getProjLeaderRoleObj and the leader rows to carry its primary key.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.TestData.row;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;

/** The project's current team, and the leader row first in the approval's team. */
class ProjectApprovalTeamTest {
    private final DynamicObject role = save("perm_role", "id", "117VXH+9X6P2", "name", "Project leader");
    private final DynamicObject project = save("bd_project", "number", "NOWTEAM-P");
    private final DynamicObject leader = save("bos_user", "number", "L", "name", "Lee");
    private final DynamicObject member = save("bos_user", "number", "M", "name", "Kim");

    @Test
    void currentTeamRowsAreCreatedAndFound() {
        assertFalse(ProjectApprovalHelper.existsProjLeader(leader, project));
        // The final argument marks the row as the leader's; getNowTeamManager below returns only
        // that row.
        assertTrue(ProjectApprovalHelper.createnNowTeam(project, leader, "123", TeamAdjustDescEnum.PROJ_APPROVE, true));
        assertTrue(ProjectApprovalHelper.createnNowTeam(project, member, "456", TeamAdjustDescEnum.CHANGE_LEADER, false));
        assertTrue(ProjectApprovalHelper.existsProjLeader(leader, project));
        assertEquals(role.getPkValue(), ProjectApprovalHelper.getProjLeaderRoleObj().getPkValue());
        DynamicObject nowTeam = ProjectApprovalHelper.getNowTeamObj(leader, project);
        // The leader's row gets seqno -1 and the description text of PROJ_APPROVE.
        assertEquals(-1, nowTeam.getInt("seqno"));
        assertEquals("项目立项", nowTeam.getString("description"));
        // Looked up by the project id alone, the row returned is the leader's.
        assertEquals(leader.getPkValue(), ProjectApprovalHelper.getNowTeamObj(project.getPkValue()).get("member_id"));
        DynamicObject[] managers = ProjectApprovalHelper.getNowTeamManager(project.getPkValue());
        assertEquals(1, managers.length);
        assertEquals(leader.getPkValue(), managers[0].get("member_id"));
        assertEquals(2, ProjectApprovalHelper.getNowTeamMenbers(project).length);
        // A null project gives null, not an empty array.
        assertNull(ProjectApprovalHelper.getNowTeamMenbers(null));

        save("pmas_outnowteam", "project", project, "member", "Ann", "outpartner", member, "roleobj", role);
        // The outer member is matched by outpartner and role, so the leader, who is not the
        // partner, is not found.
        assertTrue(ProjectApprovalHelper.existsOutMember(member, role, project));
        assertFalse(ProjectApprovalHelper.existsOutMember(leader, role, project));
        assertEquals("Ann", ProjectApprovalHelper.getOutNowTeamMenbers(project)[0].getString("member"));
    }

    @Test
    void synProjLeaderPutsTheLeaderRowFirst() {
        // The leader contact 139 is copied to the row that synProjLeader adds.
        DynamicObject approval = save("pmas_pro_approval", "pro", project, "proleader", leader, "leaderconttype", "139");
        row(approval, "proappteamentity", "teamuser", member);
        // The leader row is put before the existing member row, with the telephone number, the
        // charge flag and the leader role.
        ProjectApprovalHelper.synProjLeader(approval);
        assertEquals(Arrays.asList("L", "M"), users(approval));
        DynamicObject first = approval.getDynamicObjectCollection("proappteamentity").get(0);
        assertEquals("139", first.getString("teamtelno"));
        assertTrue(first.getBoolean("ischarge"));
        assertEquals(role.getPkValue(), first.get("teamrole_id"));

        // When leader rows already exist, the first of them moves to the front and its number 000
        // is replaced by 139, while the later leader row stays at the end.
        approval.getDynamicObjectCollection("proappteamentity").clear();
        row(approval, "proappteamentity", "teamuser", member);
        row(approval, "proappteamentity", "teamuser", leader, "teamrole", role, "teamtelno", "000");
        row(approval, "proappteamentity", "teamuser", leader);
        ProjectApprovalHelper.synProjLeader(approval);
        assertEquals(Arrays.asList("L", "M", "L"), users(approval));
        assertEquals("139", approval.getDynamicObjectCollection("proappteamentity").get(0).getString("teamtelno"));
    }

    /**
     * Team user numbers in row order.
     */
    private static List<String> users(DynamicObject approval) {
        return approval.getDynamicObjectCollection("proappteamentity").stream()
                .map(r -> r.getDynamicObject("teamuser").getString("number")).collect(Collectors.toList());
    }
}
