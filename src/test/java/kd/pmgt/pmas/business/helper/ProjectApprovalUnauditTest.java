/*
 * Covers what follows an approval's audit: the checks that refuse unaudit or delete while later
 * business uses the project, the removal or restoration of what the audit made, the status
 * timeline, the report bills and the audit's budget block. audited() sets the project and approval
 * fields that refused() and checksPass() read, so those helpers must run after it. refused()
 * asserts both checks' messages for one saved record and then deletes that record, so each kind is
 * checked with only the generated data beside it.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.ApprovalAuditExample.approval;
import static kd.pmgt.pmas.business.helper.ApprovalAuditExample.audit;
import static kd.pmgt.pmas.business.helper.ProjectApprovalHelper.*;
import static kd.pmgt.pmas.business.helper.TestData.row;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static kd.pmgt.pmas.business.helper.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bgcontrol.BgControlService;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Later business refuses unaudit/delete; unaudit removes or restores what the audit made;
 * the status timeline; the report bills; the audit's budget block. */
class ProjectApprovalUnauditTest {
    private DynamicObject project;
    private DynamicObject approval;

    /**
     * Reloads by primary key and entity name so the assertions see stored state; it returns null
     * once the record is deleted, which the tests use to prove a removal.
     */
    private static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    private static void store(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static void remove(DynamicObject obj) {
        DeleteServiceHelper.delete(obj.getDataEntityType(), new Object[]{obj.getPkValue()});
    }

    /**
     * Primary keys of the entity's records whose field equals the value; an empty list means none
     * remain.
     */
    private static List<Object> ids(String entity, String field, Object value) {
        return QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{new QFilter(field, "=", value)}, "id", -1);
    }

    /** The approval (no outer team), its income contract (pay direction IN) and the project its audit made. */
    private void audited(String billNo, DynamicObject parent, DynamicObject pro) {
        approval = approval(billNo, parent);
        approval.set("pro", pro);
        // Clearing the outer team means the audit generates no outer-team record for the project.
        approval.getDynamicObjectCollection("teamouterstaffentity").clear();
        store(approval);
        // The approval's own income contract gets pay direction IN, like the project's IN income
        // contract that refuses later, so checksPass shows that the approval's own contract does
        // not block.
        store(set(reload(approval.getDynamicObject("incontract")), "paydirection", "IN"));
        setProStatus(approval);
        // setProStatus runs before the audit, and the project is reloaded from the sysPro the
        // audit's context returns.
        project = reload(audit(approval).getSysPro());
    }

    /** With the record saved, checkOccurUnSysBiz refuses for the kind, checkProQuoteByBiz for the entity
     * name (when given), naming the project; then the record is deleted. */
    private void refused(DynamicObject record, String kind, String entityName) {
        try {
            // A null kind skips checkOccurUnSysBiz, for records that only checkProQuoteByBiz
            // counts.
            if (kind != null) {
                String text = assertThrows(KDBizException.class, () -> checkOccurUnSysBiz(project, approval)).getMessage();
                // The message opens with the project's name and names the kind of business.
                assertTrue(text.startsWith("反审核失败。项目“" + project.getString("name") + "”") && text.contains(kind), text);
            }
            // With an entity name both operations are checked; each message opens with the
            // project's number, names the entity and uses that operation's wording.
            for (String op : entityName == null ? new String[0] : new String[]{"unaudit", "delete"}) {
                String text = assertThrows(KDBizException.class, () -> checkProQuoteByBiz(project, approval, op)).getMessage();
                assertTrue(text.startsWith("项目“" + project.getString("number") + "”已关联业务单据“") && text.contains(entityName)
                        && text.contains(op.equals("delete") ? "无法删除" : "无法反审核"), text);
            }
        } finally {
            // The record is deleted even when an assertion fails, so the next kind is checked on
            // its own.
            remove(record);
        }
    }

    /**
     * None of the three checks throws while only audit-generated records refer to the project.
     */
    private void checksPass() {
        checkProQuoteByBiz(project, approval, "unaudit");
        checkProQuoteByBiz(project, approval, "delete");
        checkOccurUnSysBiz(project, approval);
    }

    /**
     * Walks the full unaudit of a project the audit created under a leaf parent.
     */
    @Test
    void unauditIsRefusedWhileLaterBusinessUsesTheProjectAndOtherwiseLeavesNoGeneratedRecord() {
        DynamicObject parent = save("bd_project", "number", "INUSE-P0", "isleaf", true);
        audited("INUSE-001", parent, null);
        checksPass();
        refused(save("pmpt_masterplan", "project", project), "项目计划编制", "项目计划编制");

        // CheckProIsQuoteByBiz counts the generated bills; deleteRelateBiz removes them and clears
        // the project's status, after which it reports false.
        assertTrue(CheckProIsQuoteByBiz(project));
        deleteRelateBiz(approval, project);
        assertNull(reload(project).getDynamicObject("prostatus"));
        assertFalse(CheckProIsQuoteByBiz(project));
        // deleteBDPro then deletes the created project with its link rows, so the parent becomes a
        // leaf again, and deleteProStatus clears the approval's status.
        deleteBDPro(approval, project);
        deleteProStatus(approval);

        assertNull(reload(project));
        assertTrue(reload(parent).getBoolean("isleaf"));
        for (String table : new String[]{"t_bd_project_tc", "t_bd_project_lk"}) {
            assertEquals(0, (int) DB.query(DBRoute.of("sys"), "select count(*) from " + table + " where fsbillid = ?",
                    new SqlParameter[]{new SqlParameter("fsbillid", Types.BIGINT, approval.getPkValue())}, rs -> rs.next() ? rs.getInt(1) : 0));
        }
        // only the approval itself still names the project
        assertEquals(Arrays.asList("pmas_pro_approval"), new BaseDataCheckRefrence().getAllRefs((BasedataEntityType) project.getDataEntityType(),
                project.getPkValue()).stream().map(k -> k.getRefEntityKey()).collect(Collectors.toList()));
        assertNull(reload(approval).getDynamicObject("prostatus"));
    }

    @Test
    void eachKindOfLaterBusinessRefusesAndTheApprovalsOwnIncomeContractDoesNot() {
        audited("INUSE-002", null, null);
        refused(save("pmas_pro_approval", "billno", "INUSE-002-C", "parentpro", project), "上级项目", null);
        refused(save("pmas_pro_approvaladjust", "pro", project), "项目信息调整", "项目信息调整");
        refused(save("pmas_approval_amtmodify", "project", project), "立项金额变更", "立项金额调整");
        // Team and fund-source records saved with issys false refuse, while those the audit
        // generated let checksPass through.
        refused(save("pmas_team", "project", project, "issys", false), "项目团队", null);
        refused(save("pmas_projectobjective", "project", project), "项目目标", null);
        refused(save("pmas_projfundsource", "project", project, "issys", false), "资金来源", null);
        refused(save("pmas_budget", "project", project), "项目预算", null);
        // A project-budget bill counts once it holds a perform row.
        DynamicObject performed = save("pmas_projectbudget", "project", project);
        row(performed, "performentry");
        store(performed);
        refused(performed, "项目预算", null);
        refused(save("pmas_projectsupervision", "project", project, "syscreation", false), "督导完成", null);
        refused(save("pmfs_supervisionfinish", "project", project, "datasource", "MANUAL"), "督导完成", "督导完成");
        refused(save("pmas_purchaseplan", "project", project, "billno", "INUSE-002-PP"), "项目采购需求计划", null);
        // Contracts and tasks are refused only by checkProQuoteByBiz; an IN income contract of the
        // project refuses, whereas the approval's own did not.
        refused(save("pmct_outcontract", "project", project, "paydirection", "OUT"), null, "合同");
        refused(save("pmct_incontract", "project", project, "paydirection", "IN"), null, "收入合同");
        refused(save("pmpm_task", "project", project), null, "项目任务");

        // under the newer budget control an effective execution record counts, a perform row or an idle record does not
        save("pmas_totalbudgetctrl", "tproject", project);
        save("pmas_budgetexerecord", "project", project, "opaction", "TAKE_OPERATION", "iseffect", false);
        store(performed);
        checksPass();
        refused(save("pmas_budgetexerecord", "project", project, "opaction", "EXEC_OPERATION", "iseffect", true), "项目预算", null);
    }

    /**
     * An existing project is updated by the audit and then restored by the unaudit.
     */
    @Test
    void anExistingProjectIsRestoredFromItsBackupAndLaterRecordsStay() {
        DynamicObject existing = save("bd_project", "number", "BACKUP-EX", "name", "Old park", "proaddress", "Old road", "systemtype", "OTHER");
        audited("BACKUP-001", null, existing);
        // a project not made here may be used from another cloud, not from this one
        save("bd_project", "number", "BACKUP-CH", "parent", project);
        // A child project does not make CheckProIsQuoteByBiz true, and a master plan blocks only
        // checkProQuoteByBiz.
        checksPass();
        assertFalse(CheckProIsQuoteByBiz(project));
        refused(save("pmpt_masterplan", "project", project), null, "项目计划编制");

        // A record saved after the audit with issys "0" is kept by deleteRelateBizExclude, while
        // deleteBDPro restores the project.
        DynamicObject later = save("pmas_projectobjective", "project", project, "issys", "0");
        deleteRelateBizExclude(approval, project);
        deleteBDPro(approval, project);
        // The project gets its old address back from the backup and loses its status, the backup
        // is deleted, and the income contract no longer points to it.
        DynamicObject restored = reload(project);
        assertEquals("Old road", restored.getString("proaddress"));
        assertNull(restored.getDynamicObject("prostatus"));
        assertFalse(QueryServiceHelper.exists("pmas_projectbackups", project.getPkValue()));
        assertEquals(Arrays.asList(later.getPkValue()), ids("pmas_projectobjective", "project", project.getPkValue()));
        assertNull(reload(approval.getDynamicObject("incontract")).getDynamicObject("project"));
    }

    /**
     * Two adjust-mode approvals each have 250 occupied at submit from a balance of 1000, leaving
     * 500 before any audit.
     */
    @Test
    void auditUnderControlAndAdjustReturnsTheSubmitOccupationAndAppliesTheAdjustment() {
        Object item = save("bg_budgetsubject").getPkValue();
        Object org = save("bos_org", "number", "OCCUPY-A").getPkValue();
        Object period = save("bg_period").getPkValue();
        BgControlService.setBalance(item, org, period, new BigDecimal(1000));
        DynamicObject[] approvals = new DynamicObject[2];
        DynamicObject[] records = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            approvals[i] = approval("OCCUPY-AUD" + i, null);
            approvals[i].set("budgetcontrolmode", "CONTROLANDADJUST");
            set(approvals[i].getDynamicObjectCollection("realbudgetentry").get(0), "realbudgetitem", item, "realundertakeorg", org,
                    "realundertakeperiod", period, "realundertakeamt", i == 0 ? 300 : 800);
            store(approvals[i]);
            // The record carries the approval's number and billsource pmas_pro_approval, which is
            // how occupyAmount finds it.
            records[i] = save("pmco_budgetrecord", "billno", "OCCUPY-AUD" + i, "billsource", "pmas_pro_approval");
            row(records[i], "realbudgetentry", "realbudgetitem", item, "realundertakeorg", org, "realundertakeperiod", period, "realundertakeamt", 250);
            store(records[i]);
            occupyAmount(approvals[i], "submit");
        }
        DynamicObject sysPro = audit(approvals[0]).getSysPro();
        // 250 occupied at submit is returned, the adjustment of 300 taken
        assertEquals(0, new BigDecimal(450).compareTo(BgControlService.getBalance(item, org, period)));
        // The first record is now tied to the project its audit made.
        assertEquals(sysPro.getPkValue(), reload(records[0]).get("project_id"));
        // the adjustment of 800 is past the balance: the audit fails and the project made for it is removed
        String text = assertThrows(KDBizException.class, () -> audit(approvals[1])).getMessage();
        // The message carries the 800 asked for, and no project numbered OCCUPY-AUD1 remains
        // afterwards.
        assertTrue(text.contains("less than 800"), text);
        assertEquals(0, ids("bd_project", "number", "OCCUPY-AUD1").size());
    }

    /**
     * setProStatus writes one APPROVAL_IN record and sets the project's status, a reported
     * approval writes none, and deleteProStatus rolls both back.
     */
    @Test
    void theTimelineStartsInApprovalAndIsRolledBackWithTheProjectStatus() {
        save("bd_projectstatus", "number", "PROPOSALSTAGE_S", "name", "Proposal");
        save("bd_projectstatus", "number", "APPROVAL_IN", "name", "In approval");
        DynamicObject pro = save("bd_project", "number", "STATUS-P");
        approval = save("pmas_pro_approval", "billno", "STATUS-001", "billname", "Harbour", "pro", pro);
        setProStatus(approval);
        // A second call adds no second record.
        setProStatus(approval);
        assertEquals("APPROVAL_IN", reload(pro).getDynamicObject("prostatus").getString("number"));
        assertEquals(1, ids("pmas_prostatus", "proapproval", approval.getPkValue()).size());
        // getProStatus finds the record by approval id, from-status and to-status, and its remarks
        // carry the approval's billname.
        DynamicObject record = getProStatus(approval.getPkValue(), "PROPOSALSTAGE_S", "APPROVAL_IN");
        assertEquals(pro.getPkValue(), record.getDynamicObject("project").getPkValue());
        assertEquals("Harbour", record.getString("remarks"));
        assertNull(getProStatus(approval.getPkValue(), "PROPOSALSTAGE_S", "APPROVAL_SUCC"));

        // a reported approval leaves the project without a status
        DynamicObject reported = save("bd_project", "number", "STATUS-R");
        setProStatus(save("pmas_pro_approval", "billno", "STATUS-002", "pro", reported, "isreport", true));
        assertNull(reload(reported).getDynamicObject("prostatus"));

        // deleteProStatus clears the status on the project and the approval and deletes the
        // records found by approval and by project.
        deleteProStatus(approval);
        assertNull(reload(pro).getDynamicObject("prostatus"));
        assertEquals(0, ids("pmas_prostatus", "proapproval", approval.getPkValue()).size() + ids("pmas_prostatus", "project", pro.getPkValue()).size());
        assertNull(reload(approval).getDynamicObject("prostatus"));
    }

    /**
     * proAppReport builds the report bill from the approval, and proAppApprovalReport saves one
     * whose status depends on whether a workflow is enabled.
     */
    @Test
    void reportBillsAreNumberedCarryTheFilesAndAreSubmittedWhenAWorkflowIsEnabled() {
        DynamicObject org = save("bos_org", "number", "REPORT");
        approval = set(BusinessDataServiceHelper.newDynamicObject("pmas_pro_approval"), "billno", "REPORT-001", "billname", "Harbour",
                "org", org, "reportorg", org, "createorg", org);
        DynamicObject type = save("pmbs_attachtype", "number", "REPORT-T");
        DynamicObject file = save("bd_attachment", "name", "plan.pdf");
        row(row(approval, "attachtypeentry", "attachtype", type), "upfile", "fbasedataid", file);
        store(approval);

        // With no code rule the number is the approval's number followed by fourteen digits, and
        // the attachment-type rows are copied with their files.
        DynamicObject audit = proAppReport(approval);
        assertTrue(audit.getString("billno").matches("REPORT-001\\d{14}"));
        DynamicObject typeRow = audit.getDynamicObjectCollection("attachtypeentry").get(0);
        assertEquals(type.getPkValue(), typeRow.getDynamicObject("attachtype").getPkValue());
        assertEquals(file.getPkValue(), typeRow.getDynamicObjectCollection("upfile").get(0).get("fbasedataid_id"));
        // With a rule for pmas_proj_audit the number comes from it instead: PA- plus a three-digit
        // sequence.
        DynamicObject rule = save("bos_coderule", "bizobject", "pmas_proj_audit", "prefix", "PA-", "seqlength", 3);
        try {
            assertEquals("PA-001", proAppReport(approval).getString("billno"));
        } finally {
            remove(rule);
        }

        // The first report, with no workflow, stays at A; with an enabled submit process for
        // pmas_pro_app_audit the second is submitted to B.
        proAppApprovalReport(approval);
        DynamicObject process = save("wf_process", "entity", "pmas_pro_app_audit", "operation", "submit", "enable", true);
        try {
            proAppApprovalReport(approval);
        } finally {
            remove(process);
        }
        // Sorted by id, the two reports come back as A then B.
        DynamicObject[] reports = BusinessDataServiceHelper.load("pmas_pro_app_audit", "billno,billstatus",
                new QFilter[]{new QFilter("proapp", "=", approval.getPkValue())}, "id");
        assertEquals(Arrays.asList("A", "B"), Arrays.stream(reports).map(r -> r.getString("billstatus")).collect(Collectors.toList()));
        // This number pattern differs from the one proAppReport gives.
        assertTrue(reports[0].getString("billno").matches("REPORT-001LXHZ\\d{10}"));
        assertEquals("ONGOING", reload(approval).getString("approvalstatus"));
    }
}
