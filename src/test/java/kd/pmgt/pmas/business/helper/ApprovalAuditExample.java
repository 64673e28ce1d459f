/*
 * Runnable demonstration built on TestData. It saves a project approval under a parent project,
 * runs the same steps as the approval's audit operation, and prints the resulting project. For
 * each downstream entity it prints a line per bill that references the project, plus the work rows
 * of the supervision bill. ApproveContext carries the project from saveSysProAuto through to
 * updateDownFlowBill.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.TestData.date;
import static kd.pmgt.pmas.business.helper.TestData.row;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static kd.pmgt.pmas.business.helper.TestData.set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The example (see README): audits a small project approval and prints the project and the bills made from it. */
public class ApprovalAuditExample {

    public static void main(String[] args) {
        // Stores a true enableProBudgetCtrl parameter under the app id, before the approval is
        // built and audited.
        save("bos_customparam_app", "appid", "03PF22H/7KKW", "key", "enableProBudgetCtrl", "value", "true");
        // getSysPro returns the project that the audit's context holds, not the parent P0.
        DynamicObject project = audit(approval("PA-2024-001", save("bd_project", "number", "P0", "name", "City park"))).getSysPro();
        System.out.println("Project " + project.getString("number") + " " + project.getString("name") + ", bills made for it:");
        print("pmas_projectsupervision", "project", project, "billno");
        // Lists the supervision bill's work rows, marking key items.
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle("pmas_projectsupervision", new QFilter[]{
                new QFilter("project", "=", project.getPkValue())}).getDynamicObjectCollection("supervisionentry")) {
            System.out.println("    work " + row.getString("workitem") + (row.getBoolean("keyitem") ? " (key)" : ""));
        }
        print("pmas_projectobjective", "project", project, "billno");
        print("pmas_team", "project", project, "billno");
        print("pmas_budget", "project", project, "billno", "sourcetype", "totalamount");
        print("pmas_projfundsource", "project", project, "billno", "totalamount");
        print("pmas_purchaseplan", "project", project, "billno", "totalamount");
        // The control entities name their project field tproject and yproject rather than project.
        print("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "tbudgetamt");
        print("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "ybudgetamt");
    }

    private static void print(String entity, String projectField, DynamicObject project, String... fields) {
        // Prints one line per stored bill whose project field matches, with the requested fields
        // in order, separated by two spaces.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter(projectField, "=", project.getPkValue())})) {
            StringBuilder line = new StringBuilder("  " + entity);
            for (String field : fields) {
                line.append("  ").append(bill.getString(field));
            }
            System.out.println(line);
        }
    }

    /** What the approval's audit operation does: the project, the audited bill stored, then the downstream bills. */
    static ApproveContext audit(DynamicObject approval) {
        ApproveContext context = new ApproveContext();
        // The context filled here is the one updateDownFlowBill reads, so these calls must bracket
        // the audit in this order.
        ProjectApprovalHelper.saveSysProAuto(approval, context);
        OperationServiceHelper.executeOperate("audit", "pmas_pro_approval", new DynamicObject[]{approval}, OperateOption.create());
        ProjectApprovalHelper.updateDownFlowBill(context);
        return context;
    }

    /**
     * A saved approval under the parent project: leader and team, a work row, out budget Build 800
     * (this year 300) with child Design 200 (100), income 500, fund source, purchase plan 120, an
     * income contract, and a kind whose control setting has two work rows and rates 80/90.
     */
    static DynamicObject approval(String billNo, DynamicObject parent) {
        // The stage is shared by the kind's control setting and the approval's work row.
        DynamicObject stage = save("bd_projectstatus", "number", "PROPOSALSTAGE_S", "name", "Proposal");
        save("bd_projectstatus", "number", "APPROVAL_SUCC", "name", "Approved");
        save("bd_projectstatus", "number", "APPROVAL_IN", "name", "In approval");
        DynamicObject role = save("perm_role", "id", "117VXH+9X6P2", "name", "Project leader");
        DynamicObject kind = save("pmbs_projectkind", "number", "K1", "name", "Parks");
        // The kind's control setting gives remind and control rates of 80 and 90.
        DynamicObject setting = set(BusinessDataServiceHelper.newDynamicObject("pmbs_prokindctrlsetting"), "projectkind", kind,
                "totalremindrate", 80, "totalcontrolrate", 90);
        // Two proposal-stage work rows, only the first marked as key.
        row(setting, "spventryentity", "spvprojectstage", stage, "workitem", "Survey", "keyitem", true);
        row(setting, "spventryentity", "spvprojectstage", stage, "workitem", "Inspection");
        SaveServiceHelper.save(new DynamicObject[]{setting});
        DynamicObject org = save("bos_org", "number", "O1", "name", "Works");
        DynamicObject leader = save("bos_user", "number", "U1", "name", "Lee");
        // A project budget of 1000, split into 800 out and 500 in, with 300 for this year; the
        // control mode is NOTCONTROL.
        DynamicObject approval = set(BusinessDataServiceHelper.newDynamicObject("pmas_pro_approval"), "billno", billNo,
                "billname", "Riverside park", "billstatus", "C", "org", org, "createorg", org, "kind", kind, "parentpro", parent,
                "proleader", leader, "purpose", "A park by the river", "projectapplydate", date("2024-03-01"),
                "currencyfield", save("bd_currency", "number", "CNY", "amtprecision", 2), "projcetbugamt", 1000,
                "prooutbudgetsumamt", 800, "outamount", 300, "inamount", 500, "proyearbudgetamt", 300, "budgetcontrolmode", "NOTCONTROL",
                "isneedpurchaseplan", true, "incontract", save("pmct_incontract", "billno", billNo + "-IC"));
        row(approval, "proappteamentity", "teamuser", leader, "teamrole", role, "ischarge", true);
        row(approval, "proappteamentity", "teamuser", save("bos_user", "number", "U2", "name", "Kim"));
        row(approval, "teamouterstaffentity", "outerteamuser", "Ann", "outroleobj", role);
        row(approval, "workentity", "projectstage", stage, "workitem", "Survey");
        // Generating the root row's id before saving lets the child row point to it through pid.
        long rootId = ORM.create().genLongId("pmas_pro_approval");
        row(approval, "budgetout", "id", rootId, "outitemnumber", "B", "outitemname", "Build",
                "outitem", save("pmbs_budgetitem", "number", "B", "name", "Build"), "bdoutamount", 300, "outbudsumamount", 800);
        // Design becomes Build's child, giving out-budget totals of 800 and 200 and this-year
        // amounts of 300 and 100.
        row(approval, "budgetout", "pid", rootId, "outitemnumber", "D", "outitemname", "Design", "bdoutamount", 100,
                "outbudsumamount", 200);
        row(approval, "budgetin", "initemnumber", "I", "initemname", "Tickets", "bdinamount", 500);
        row(approval, "controlinfoentry", "ctrloutitemname", "Build", "undertakeamt", 300);
        row(approval, "realbudgetentry", "realproname", "Parks fund", "realundertakeamt", 300);
        // One fund-source row (1000 in total, 300 now) feeds the fund source made from the
        // approval.
        row(approval, "fundsourceentry", "formofinvest", "Grant", "sumamount", 1000, "amount", 300);
        row(approval, "purchaseplanentry", "purchasedescription", "Benches", "purchaseqty", 4, "purchaseamount", 120);
        SaveServiceHelper.save(new DynamicObject[]{approval});
        return approval;
    }
}
