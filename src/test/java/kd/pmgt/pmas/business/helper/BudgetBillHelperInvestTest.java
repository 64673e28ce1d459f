/*
 * Tests BudgetBillHelper.getProInvestBudgetAmt for one project, adding records step by step and
 * checking which source supplies the project total and the year amount. JUnit makes a new instance
 * for each test, so the project field is saved anew every time.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.TestData.date;
import static kd.pmgt.pmas.business.helper.TestData.row;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** getProInvestBudgetAmt: each source in turn takes over as records are added for the project. */
class BudgetBillHelperInvestTest {
    private final DynamicObject project = save("bd_project", "number", "INV1");

    /**
     * Calls the helper for the year and joins the two amounts as total/year, so one string
     * compares both.
     */
    private String amounts(String year) {
        Map<String, java.math.BigDecimal> amts = new BudgetBillHelper().getProInvestBudgetAmt(date(year), (Long) project.getPkValue(), "OUT");
        return amts.get("proBudgetAppAmt").toPlainString() + "/" + amts.get("yearBudgetAppAmt").toPlainString();
    }

    /**
     * Saves an audited bill of the plan year with one entry row; adjustment entities also get
     * effectivestatus 1.
     */
    private void plan(String entity, String entry, String audit, Object... rowValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        TestData.set(bill, "year", date("2025-01-01"), "billstatus", "C", "auditdate", date(audit));
        if (entity.endsWith("adjustment")) {
            bill.set("effectivestatus", "1");
        }
        row(bill, entry, rowValues);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    void amountsComeFromAdjustmentElsePlanElseApproval() {
        save("pmas_pro_approval", "pro", project, "billstatus", "C", "projcetbugamt", 1000, "proyearbudgetamt", 200,
                "projectapplydate", date("2025-03-01"));
        // An unaudited approval with other amounts must not be picked.
        save("pmas_pro_approval", "pro", project, "billstatus", "A", "projcetbugamt", 5, "proyearbudgetamt", 5);
        assertEquals("1000/200", amounts("2025-06-01"));
        // Another year than the application's: the year amount is the budget application's of that year.
        save("pmas_outbudget", "project", project, "year", date("2026-01-01"), "isvalid", "1", "totalyearamt", 300, "version", 1);
        assertEquals("1000/300", amounts("2026-06-01"));
        // An audited amount change of the year replaces both approved amounts of that year.
        save("pmas_approval_amtmodify", "project", project, "billstatus", "C", "year", date("2026-01-01"),
                "auditdate", date("2026-02-01"), "afterproamt", 1200, "afterproyearamt", 250);
        assertEquals("1200/250", amounts("2026-06-01"));
        // The change belongs to its year, so the earlier year keeps the approval's amounts.
        assertEquals("1000/200", amounts("2025-06-01"));

        plan("pmim_aunualinvestplan", "inventry", "2025-02-01", "projectno", project, "inventry_approvalcon", "pass",
                "projcetbugappamt", 900, "inventry_approveamt", 150);
        // A passed investment plan of the year overrides the approval.
        assertEquals("900/150", amounts("2025-06-01"));
        plan("pmim_investplanadjustment", "investentry", "2025-05-01", "projectno", project, "approvalcon", "pass",
                "probudappamtafadjust", 800, "yearappamtafadjust", 120);
        plan("pmim_investplanadjustment", "investentry", "2025-04-01", "projectno", project, "approvalcon", "pass",
                "probudappamtafadjust", 700, "yearappamtafadjust", 110);
        // Of two passed adjustments, the one audited later wins even though it was saved first.
        assertEquals("800/120", amounts("2025-06-01"));
        // Plans and adjustments of one year leave the other year's amounts alone.
        assertEquals("1200/250", amounts("2026-06-01"));
    }
}
