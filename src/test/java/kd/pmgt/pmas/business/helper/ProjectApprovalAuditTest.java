/*
 * Exercises the project approval's audit against stored data: each test saves bills through
 * TestData and ApprovalAuditExample, runs a ProjectApprovalHelper call or the audit, then reloads
 * records and compares fields, row order and link-table counts. The static helpers at the top load
 * bills by project, count rows in link tables and turn amounts into plain strings, so the
 * assertions compare text. The first test switches the enableProBudgetCtrl parameter on and adds a
 * numbering rule for pmas_outbudget, and restores both afterwards. The second switches the
 * parameter off, the third forces a downstream failure, and the last links and unlinks proposals
 * and budget bases.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.ApprovalAuditExample.approval;
import static kd.pmgt.pmas.business.helper.ApprovalAuditExample.audit;
import static kd.pmgt.pmas.business.helper.TestData.date;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The approval's audit (saveSysProAuto + updateDownFlowBill) and the rules it rests on, and the proposal links. */
class ProjectApprovalAuditTest {

    /**
     * Loads every bill of the entity whose project field holds the project's primary key; one()
     * and the count assertions build on it.
     */
    private static DynamicObject[] load(String entity, String projectField, DynamicObject project) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter(projectField, "=", project.getPkValue())});
    }

    /**
     * Requires exactly one matching bill before returning it, so a generated bill that appears
     * twice fails here instead of passing on its first row.
     */
    private static DynamicObject one(String entity, String projectField, DynamicObject project) {
        DynamicObject[] found = load(entity, projectField, project);
        assertEquals(1, found.length);
        return found[0];
    }

    /**
     * Finds the project's budget bill of the given entity and source type; the tests pass OUT,
     * TOTAL and IN.
     */
    private static DynamicObject budget(String entity, DynamicObject project, String sourceType) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("project", "=", project.getPkValue()).and("sourcetype", "=", sourceType)});
    }

    /**
     * Counts the rows of a link table, on the given database route, whose fsbillid is the
     * approval's id, passed as a BIGINT parameter; an empty result set gives 0.
     */
    private static int links(String route, String table, Object approvalId) {
        return DB.query(DBRoute.of(route), "select count(*) from " + table + " where fsbillid = ?",
                new SqlParameter[]{new SqlParameter("fsbillid", Types.BIGINT, approvalId)}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * Writes "true" or "false" into the app parameter enableProBudgetCtrl, creating the parameter
     * record when none is stored, so the audit can run with budget controls on or off.
     */
    private static void enableProBudgetCtrl(boolean on) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_customparam_app", new QFilter[]{new QFilter("key", "=", "enableProBudgetCtrl")});
        param = param != null ? param : save("bos_customparam_app", "appid", "03PF22H/7KKW", "key", "enableProBudgetCtrl");
        param.set("value", String.valueOf(on));
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    /**
     * Normalises an amount for string comparison: a stored 300.00 becomes 3E+2 after
     * stripTrailingZeros and then "300" after toPlainString, so the expected values need no scale.
     */
    private static String amt(DynamicObject obj, String field) {
        return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * Reads one amount field from every row of an entry, in row order, so the assertions also
     * check the order of the generated rows.
     */
    private static List<String> amounts(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> amt(r, field)).collect(Collectors.toList());
    }

    /**
     * Audits a new approval under a leaf parent with budget control on, then checks the created
     * project and each bill generated from it.
     */
    @Test
    void auditMakesTheProjectAndItsDownstreamBills() {
        DynamicObject parent = save("bd_project", "number", "AUDIT-P0", "isleaf", true);
        DynamicObject approval = approval("AUDIT-001", parent);
        DynamicObject rule = save("bos_coderule", "bizobject", "pmas_outbudget", "prefix", "OUT-", "seqlength", 3);
        ProjectApprovalHelper.setProStatus(approval);
        enableProBudgetCtrl(true);
        // The finally block switches the parameter off and deletes the numbering rule even when
        // the audit throws, so neither reaches later tests.
        try {
            audit(approval);
        } finally {
            enableProBudgetCtrl(false);
            DeleteServiceHelper.delete(rule.getDataEntityType(), new Object[]{rule.getPkValue()});
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", new QFilter[]{new QFilter("number", "=", "AUDIT-001")});
        assertEquals("PMGT", project.getString("systemtype"));
        assertEquals("Riverside park", project.getString("name"));
        assertEquals(parent.getPkValue(), project.getDynamicObject("parent").getPkValue());
        assertEquals(project.getPkValue(), BusinessDataServiceHelper.loadSingle(approval.getPkValue(), "pmas_pro_approval").get("pro_id"));
        // Once the new project sits under it, the parent is no longer a leaf.
        assertFalse(BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bd_project").getBoolean("isleaf"));
        // Only the total is fixed: the audit's two link rows may fall in either table.
        assertEquals(2, links("sys", "t_bd_project_tc", approval.getPkValue()) + links("sys", "t_bd_project_lk", approval.getPkValue()));
        assertEquals(1, links("cr", "t_pmas_supervision_lk", approval.getPkValue()));
        assertEquals("APPROVAL_SUCC", project.getDynamicObject("prostatus").getString("number"));

        DynamicObject supervision = one("pmas_projectsupervision", "project", project);
        assertTrue(supervision.getBoolean("syscreation"));
        // the approval's own work row, then the kind's two rows, stored on the approval with the ids the bill carries
        List<DynamicObject> work = supervision.getDynamicObjectCollection("supervisionentry");
        assertEquals(Arrays.asList("Survey", "Survey", "Inspection"), work.stream().map(r -> r.getString("workitem")).collect(Collectors.toList()));
        // Of the two rows copied from the kind, the first is a key item and the second is not; the
        // second carries the proposal-stage status.
        assertTrue(work.get(1).getBoolean("keyitem") && !work.get(2).getBoolean("keyitem"));
        assertEquals("PROPOSALSTAGE_S", work.get(2).getDynamicObject("projectstage").getString("number"));
        List<Long> sids = work.stream().map(r -> r.getLong("supervisionid")).collect(Collectors.toList());
        // Three distinct ids show that each work row received its own supervision id.
        assertEquals(3, new HashSet<>(sids).size());
        // The reloaded approval holds the same ids, in the same order, on its workentity rows, so
        // the audit wrote them back to the approval.
        assertEquals(sids, BusinessDataServiceHelper.loadSingle(approval.getPkValue(), "pmas_pro_approval").getDynamicObjectCollection("workentity")
                .stream().map(r -> r.getLong("supervisionid")).collect(Collectors.toList()));
        assertEquals("AUDIT-001_GOAL", one("pmas_projectobjective", "project", project).getString("billno"));
        DynamicObject team = one("pmas_team", "project", project);
        assertEquals(2, team.getDynamicObjectCollection("teamentry").size());
        assertEquals("Ann", team.getDynamicObjectCollection("outerteamentry").get(0).getString("outerteamuser"));
        assertEquals(2, load("pmas_nowteam", "project", project).length);
        assertEquals("Ann", one("pmas_outnowteam", "project", project).getString("member"));

        DynamicObject out = budget("pmas_outbudget", project, "OUT");
        DynamicObject total = budget("pmas_totalbudget", project, "TOTAL");
        // The OUT bill takes its number from the pmas_outbudget rule saved above, OUT- plus a
        // three-digit sequence; the total budget bill, for which no rule is saved, takes the
        // approval's number.
        assertEquals("OUT-001", out.getString("billno"));
        assertEquals("AUDIT-001", total.getString("billno"));
        assertEquals(Arrays.asList("300", "100"), amounts(out, "treeentryentity", "budgetamount"));
        assertEquals(Arrays.asList("800", "200"), amounts(total, "treeentryentity", "budgetamount"));
        assertEquals(Arrays.asList("300"), amounts(out, "controlinfoentry", "currentamt"));
        assertEquals("Parks fund", out.getDynamicObjectCollection("realbudgetentry").get(0).getString("realproname"));
        // The out bill's first row holds the root budget item B and its second row a child item
        // whose parent is that root; the total budget's second row points to the same child item,
        // so both bills share one item tree.
        DynamicObject outRoot = out.getDynamicObjectCollection("treeentryentity").get(0).getDynamicObject("projectbudgetitem");
        DynamicObject outChild = out.getDynamicObjectCollection("treeentryentity").get(1).getDynamicObject("projectbudgetitem");
        assertEquals("B", outRoot.getString("number"));
        assertEquals(outRoot.getPkValue(), outChild.getDynamicObject("parent").getPkValue());
        assertEquals(outChild.getPkValue(), total.getDynamicObjectCollection("treeentryentity").get(1).get("projectbudgetitem_id"));
        assertEquals(3, load("pmas_projectbudget", "project", project).length);
        // The income-side budget totals 500, and its item is marked with source type IN.
        DynamicObject in = budget("pmas_budget", project, "IN");
        assertEquals("500", amt(in, "totalamount"));
        assertEquals("IN", in.getDynamicObjectCollection("treeentryentity").get(0).getDynamicObject("projectbudgetitem").getString("sourcetype"));

        DynamicObject fund = one("pmas_projfundsource", "project", project);
        assertEquals("1000", amt(fund, "totalamount"));
        assertEquals(Arrays.asList("300"), amounts(fund, "fundentry", "currententryamt"));
        DynamicObject plan = one("pmas_purchaseplan", "project", project);
        assertEquals("AUDIT-001_PURCHASE", plan.getString("billno"));
        assertEquals("120", amt(plan, "totalamount"));
        // Two status records exist: APPROVAL_IN, written by setProStatus before the audit, and
        // APPROVAL_SUCC, written by the audit.
        assertEquals(Arrays.asList("APPROVAL_IN", "APPROVAL_SUCC"), Arrays.stream(load("pmas_prostatus", "project", project))
                .map(r -> r.getDynamicObject("projectstatus").getString("number")).collect(Collectors.toList()));
        // The approval's income contract now points to the new project.
        assertEquals(project.getPkValue(), BusinessDataServiceHelper.loadSingle(approval.get("incontract_id"), "pmct_incontract").get("project_id"));

        // With the parameter on, one total control bill is made with rate 90 and the total
        // budget's amounts, and its first detail row is tied to the root item.
        DynamicObject totalCtrl = one("pmas_totalbudgetctrl", "tproject", project);
        assertEquals("90", amt(totalCtrl, "tcontrolrate"));
        assertEquals(Arrays.asList("800", "200"), amounts(totalCtrl, "tbudgetctrldetail", "budgetamt"));
        assertEquals(outRoot.getPkValue(), totalCtrl.getDynamicObjectCollection("tbudgetctrldetail").get(0).get("budget_id"));
        // Sorting by ybudgettype descending puts the control holding the out amounts (300, 100)
        // first and the IN control (500) second, which is the order the assertions index.
        DynamicObject[] yearCtrls = BusinessDataServiceHelper.load("pmas_ybudgetctrl", "", new QFilter[]{
                new QFilter("yproject", "=", project.getPkValue()), new QFilter("YEAR(yyear)", "=", 2024)}, "ybudgettype desc");
        assertEquals(Arrays.asList("300", "100"), amounts(yearCtrls[0], "ybudgetctrldetail", "budgetamt"));
        assertEquals(Arrays.asList("500"), amounts(yearCtrls[1], "ybudgetctrldetail", "budgetamt"));
        assertEquals("IN", yearCtrls[1].getDynamicObjectCollection("ybudgetctrldetail").get(0).getString("budgettype"));
    }

    /**
     * An approval that points at an existing project, audited with the parameter off, updates that
     * project instead of creating one.
     */
    @Test
    void existingProjectIsBackedUpAndUpdatedWithoutControlsWhenTheParameterIsOff() {
        DynamicObject existing = save("bd_project", "number", "AUDIT-EX", "name", "Old park", "proaddress", "Old road", "systemtype", "OTHER");
        DynamicObject approval = approval("AUDIT-002", null);
        approval.set("pro", existing);
        approval.set("proaddress", "River road");
        SaveServiceHelper.save(new DynamicObject[]{approval});
        enableProBudgetCtrl(false);
        audit(approval);
        DynamicObject project = BusinessDataServiceHelper.loadSingle(existing.getPkValue(), "bd_project");
        assertEquals("River road", project.getString("proaddress"));
        // The name stays while the address is replaced, and the backup record, found by the
        // project's id, keeps the old address.
        assertEquals("Old park", project.getString("name"));
        assertEquals("Old road", BusinessDataServiceHelper.loadSingle(existing.getPkValue(), "pmas_projectbackups").getString("proaddress"));
        // With control off there is no tc link and no control bill, and with no numbering rule the
        // out budget takes the project's number.
        assertEquals(0, links("sys", "t_bd_project_tc", approval.getPkValue()));
        assertEquals(0, load("pmas_totalbudgetctrl", "tproject", project).length + load("pmas_ybudgetctrl", "yproject", project).length);
        assertEquals("AUDIT-EX", budget("pmas_outbudget", project, "OUT").getString("billno"));
    }

    /**
     * A project kind named No setting makes a downstream step fail, so the audit throws the fixed
     * downstream error and has to undo what it pushed.
     */
    @Test
    void aFailingDownstreamStepRemovesThePushedProjectAndItsLinks() {
        DynamicObject parent = save("bd_project", "number", "AUDIT-P3", "isleaf", true);
        DynamicObject approval = approval("AUDIT-003", parent);
        approval.set("kind", save("pmbs_projectkind", "number", "K0", "name", "No setting"));
        SaveServiceHelper.save(new DynamicObject[]{approval});
        KDBizException e = assertThrows(KDBizException.class, () -> audit(approval));
        assertEquals("系统错误，生成下游单据报错，请联系管理员。", e.getMessage());
        // The project pushed for AUDIT-003 is gone, its link rows are removed and the parent is a
        // leaf again.
        assertNull(BusinessDataServiceHelper.loadSingle("bd_project", new QFilter[]{new QFilter("number", "=", "AUDIT-003")}));
        assertEquals(0, links("sys", "t_bd_project_tc", approval.getPkValue()) + links("sys", "t_bd_project_lk", approval.getPkValue()));
        assertTrue(BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bd_project").getBoolean("isleaf"));
    }

    /**
     * Links an approval to a proposal and its budget base, unlinks it, then links a second
     * approval through the budget base alone.
     */
    @Test
    void proposalAndBudgetBasesLinkAndUnlinkTheApproval() {
        DynamicObject proposal = save("pmim_projectproposal", "bizstatus", "NORMAL");
        DynamicObject base = save("pmim_budgetbase", "proproposal", proposal);
        DynamicObject approval = save("pmas_pro_approval", "billno", "PROPOSAL-001", "proproposal", proposal);
        ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(approval);
        DynamicObject linked = BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), "pmim_projectproposal");
        // Syncing sets the proposal's status to APPROVAL and adds the approval's id to the
        // proposal's project and projectname collections and to the base's projectname.
        assertEquals("APPROVAL", linked.getString("bizstatus"));
        assertEquals(approval.getPkValue(), linked.getDynamicObjectCollection("project").get(0).get("fbasedataid_id"));
        assertEquals(1, linked.getDynamicObjectCollection("projectname").size());
        assertEquals(approval.getPkValue(), projectNames(base).get(0).get("fbasedataid_id"));

        // Unlinking puts the proposal's status back to NORMAL and empties those collections.
        ProjectApprovalHelper.deleteProjectProposalAndBudgetDataBase(approval);
        DynamicObject unlinked = BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), "pmim_projectproposal");
        assertEquals("NORMAL", unlinked.getString("bizstatus"));
        assertTrue(unlinked.getDynamicObjectCollection("project").isEmpty() && projectNames(base).isEmpty());

        // An approval that names the budget base in bugproname and no proposal links the base only
        // and leaves the proposal's project collection empty.
        DynamicObject direct = save("pmas_pro_approval", "billno", "PROPOSAL-002", "bugproname", base);
        ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(direct);
        assertEquals(direct.getPkValue(), projectNames(base).get(0).get("fbasedataid_id"));
        assertTrue(BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), "pmim_projectproposal").getDynamicObjectCollection("project").isEmpty());
    }

    /**
     * Reloads the base on each call, so the list reflects what is stored and not the in-memory
     * object.
     */
    private static List<DynamicObject> projectNames(DynamicObject base) {
        return BusinessDataServiceHelper.loadSingle(base.getPkValue(), "pmim_budgetbase").getDynamicObjectCollection("projectname");
    }
}
