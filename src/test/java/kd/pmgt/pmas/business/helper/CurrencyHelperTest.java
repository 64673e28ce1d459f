/*
 * Tests the multi-currency helpers of the budget, fund source, approval amount change and project
 * approval forms, using forms built in memory and records saved through TestData. Each test saves
 * currencies and rate rows, fills a FormView model, calls a helper and reads the model back.
 * Expected decimals are written as strings and compared by value.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.business.helper.TestData.date;
import static kd.pmgt.pmas.business.helper.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

/** Currency settings, exchange rates and original-currency amounts on opened forms. */
class CurrencyHelperTest {
    /**
     * Index i here must name the form whose helper is at index i of each method-reference list
     * below: budget, fund source, then approval amount change.
     */
    private static final String[] FORMS = {"pmas_budget", "pmas_projfundsource", "pmas_approval_amtmodify"};
    /**
     * Both currencies have amount precision 2, which sets the two-decimal rounding and the
     * formatted footers checked below; the sign is the prefix of each footer string. JUnit creates
     * a new instance for each test method by default, so each test saves its own copies.
     */
    private final DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "sign", "¥");
    private final DynamicObject usd = save("bd_currency", "number", "USD", "amtprecision", 2, "sign", "$");
    /**
     * An empty rate table; rate rows point at it through exratetable.
     */
    private final DynamicObject table = save("bd_exratetable");

    /**
     * values alternate field name and value, so the count must be even; pairs are set in order, so
     * a later pair sees the earlier ones.
     */
    private static FormView form(String formId, Object... values) {
        FormView view = new FormView(formId);
        for (int i = 0; i < values.length; i += 2) {
            view.getModel().setValue((String) values[i], values[i + 1]);
        }
        return view;
    }

    /**
     * compareTo ignores scale, so "0.14" matches 0.1400; an actual value that is not a BigDecimal
     * fails on the cast, not on the assertion.
     */
    private static void eq(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /**
     * Reduces a base-data field to its primary key so a form field can be compared with a saved
     * record; an empty field gives null.
     */
    private static Object key(IDataModel model, String field) {
        DynamicObject value = (DynamicObject) model.getValue(field);
        return value == null ? null : value.getPkValue();
    }

    /**
     * The approval stores its currency under currencyfield, while each target form is read from
     * currency, so the field mapping is checked too. Settings are copied only when the form is
     * multi-currency, names a project and that project has an approval; each of the three kept
     * models breaks one of these conditions and keeps oricurrency and convertmode empty.
     */
    @Test
    void projectChangeCopiesTheApprovalsSettings() {
        DynamicObject project = save("bd_project", "number", "CURRENCY");
        DynamicObject noApproval = save("bd_project", "number", "CURRENCY-none");
        save("pmas_pro_approval", "pro", project, "currencyfield", cny, "oricurrency", usd, "exratetable", table,
                "exchangedate", date("2024-05-01"), "convertmode", "EXCVAL", "exchangerate", "0.14");
        List<Consumer<IDataModel>> changes = List.of(BudgetCurrencyHelper::projectChange,
                FundSourceCurrencyHelper::projectChange, ApprovalAmtModifyCurrencyHelper::projectChange);
        for (int i = 0; i < FORMS.length; i++) {
            IDataModel model = form(FORMS[i], "multicurrency", true, "project", project).getModel();
            changes.get(i).accept(model);
            assertEquals(cny.getPkValue(), key(model, "currency"));
            assertEquals(usd.getPkValue(), key(model, "oricurrency"));
            assertEquals(table.getPkValue(), key(model, "exratetable"));
            assertEquals(date("2024-05-01"), model.getValue("exchangedate"));
            assertEquals("EXCVAL", model.getValue("convertmode"));
            eq("0.14", model.getValue("exchangerate"));
            for (IDataModel kept : List.of(form(FORMS[i], "project", project).getModel(),
                    form(FORMS[i], "multicurrency", true, "project", noApproval).getModel(),
                    form(FORMS[i], "multicurrency", true).getModel())) {
                changes.get(i).accept(kept);
                assertNull(kept.getValue("oricurrency"));
                assertNull(kept.getValue("convertmode"));
            }
        }
    }

    /**
     * For cny to usd, rows take effect on 2024-01-01, 2024-06-01 and 2025-01-01. A date of
     * 2024-06-01 picks the row dated that same day (0.15 direct, 6.9 indirect). 2024-05-31 falls
     * back to the January row (indirect 7.1). 2023-12-31 comes before every row, so the rate
     * becomes 0. The 2025 row is never picked because it starts after each date used.
     */
    @Test
    void exchangeRateIsTheLatestStoredRateInForce() {
        for (Object[] r : new Object[][]{{cny, usd, "2024-01-01", "0.14", "7.1"}, {cny, usd, "2024-06-01", "0.15", "6.9"},
                {cny, usd, "2025-01-01", "0.2", "5"}, {usd, cny, "2024-01-01", "7", "0.14"}}) {
            save("bd_exrate", "exratetable", table, "sourcecurrency", r[0], "targetcurrency", r[1],
                    "effectdate", date((String) r[2]), "excval", r[3], "indirectexrate", r[4]);
        }
        IDataModel approval = form("pmas_pro_approval", "currencyfield", cny, "oricurrency", usd, "exratetable", table,
                "exchangedate", date("2024-06-01"), "convertmode", "EXCVAL").getModel();
        ApprovalCurrencyHelper.updateExChangeRate(approval);
        eq("0.15", approval.getValue("exchangerate"));
        approval.setValue("convertmode", "INDIRECTEXRATE");
        ApprovalCurrencyHelper.updateExChangeRate(approval);
        eq("6.9", approval.getValue("exchangerate"));
        approval.setValue("exchangedate", date("2024-05-31"));
        ApprovalCurrencyHelper.updateExChangeRate(approval);
        eq("7.1", approval.getValue("exchangerate"));
        approval.setValue("exchangedate", date("2023-12-31"));
        ApprovalCurrencyHelper.updateExChangeRate(approval);
        eq("0", approval.getValue("exchangerate"));

        List<Consumer<IDataModel>> updates = List.of(BudgetCurrencyHelper::updateExChangeRate,
                FundSourceCurrencyHelper::updateExChangeRate, ApprovalAmtModifyCurrencyHelper::updateExChangeRate);
        for (int i = 0; i < FORMS.length; i++) {
            // Currency is usd and oricurrency is cny here, so only the reverse usd-to-cny row
            // matches and gives 7; the lookup runs from the form's currency to its oricurrency.
            IDataModel model = form(FORMS[i], "currency", usd, "oricurrency", cny, "exratetable", table,
                    "exchangedate", date("2024-06-01"), "convertmode", "EXCVAL").getModel();
            updates.get(i).accept(model);
            eq("7", model.getValue("exchangerate"));
            // An unknown convert mode sets the rate to 0 instead of keeping 7.
            model.setValue("convertmode", "OTHER");
            updates.get(i).accept(model);
            eq("0", model.getValue("exchangerate"));
            // The rate is put back to 7 first, so the 0 that follows can only come from the
            // missing rate table.
            model.setValue("exchangerate", "7");
            model.setValue("convertmode", "EXCVAL");
            model.setValue("exratetable", null);
            updates.get(i).accept(model);
            eq("0", model.getValue("exchangerate"));
        }
    }

    /**
     * Row 0 and row 2 are roots (pid 0), and row 1 is a child of row 0. With rate 0.5 in EXCVAL
     * mode each original amount is the base times the rate: 5000000 gives 2500000 and 300 gives
     * 150. The footers add only root rows, so the child's 200 and 50 are left out: 2500000 + 0 and
     * 150 + 0.
     */
    @Test
    void approvalBudgetRowsGetOriginalAmountsAndFooter() {
        FormView view = form("pmas_pro_approval", "multicurrency", true, "currencyfield", cny,
                "convertmode", "EXCVAL", "exchangerate", "0.5");
        IDataModel model = view.getModel();
        for (Object[] r : new Object[][]{{5000000, 300, 0L}, {400, 100, null}, {0, 0, 0L}}) {
            int row = model.createNewEntryRow("budgetout");
            model.setValue("outbudsumamount", r[0], row);
            model.setValue("bdoutamount", r[1], row);
            // Prefilled with 1, so the first call is seen to overwrite it with 0.
            model.setValue("orioutbudsumamount", 1, row);
            model.getEntryRowEntity("budgetout", row).set("pid", r[2] == null ? model.getEntryRowEntity("budgetout", 0).getPkValue() : r[2]);
        }
        // The footer map is fetched before the calls and asserted after them, so the assertions
        // rely on the helper filling this same map instance.
        Map<String, String> footer = view.<EntryGrid>getControl("budgetout").getFloatButtomData();
        // Without an oricurrency every original amount is reset to 0 and no footer is written.
        ApprovalCurrencyHelper.updateOriCurrencyAmount(view, "out", "total");
        List<DynamicObject> rows = model.getEntryEntity("budgetout");
        rows.forEach(r -> eq("0", r.get("orioutbudsumamount")));
        assertTrue(footer.isEmpty());

        model.setValue("oricurrency", usd);
        ApprovalCurrencyHelper.updateOriCurrencyAmount(view, "out", "total");
        // "total" fills the sum-amount column and "year" fills the bdoutamount column; the
        // assertions below need both.
        ApprovalCurrencyHelper.updateOriCurrencyAmount(view, "out", "year");
        eq("2500000", rows.get(0).get("orioutbudsumamount"));
        eq("200", rows.get(1).get("orioutbudsumamount"));
        eq("0", rows.get(2).get("orioutbudsumamount"));
        eq("150", rows.get(0).get("oribdoutamount"));
        eq("50", rows.get(1).get("oribdoutamount"));
        assertEquals(Map.of("orioutbudsumamount", "$2,500,000.00", "oribdoutamount", "$150.00"), footer);

        int in = model.createNewEntryRow("budgetin");
        model.setValue("inbudsumamount", 1000, in);
        model.setValue("convertmode", "INDIRECTEXRATE");
        model.setValue("exchangerate", "7.1");
        // Indirect mode divides: 1000 / 7.1 = 140.845…, which rounds to 140.85 at USD's two
        // decimals.
        ApprovalCurrencyHelper.updateOriCurrencyAmount(view, "in", "total");
        eq("140.85", model.getValue("oriinbudsumamount"));
        assertEquals(Map.of("oriinbudsumamount", "$140.85"), view.<EntryGrid>getControl("budgetin").getFloatButtomData());

        // The base doubles to 2000, yet the value checked after both calls is still 140.85, so
        // neither the zero-rate call nor the single-currency call recomputes the row.
        model.setValue("inbudsumamount", 2000, in);
        model.setValue("exchangerate", 0);
        ApprovalCurrencyHelper.updateOriCurrencyAmount(view, "in", "total");
        model.setValue("exchangerate", "7.1");
        model.setValue("multicurrency", false);
        ApprovalCurrencyHelper.updateOriCurrencyAmount(view, "in", "total");
        eq("140.85", model.getValue("oriinbudsumamount"));
        model.setValue("multicurrency", true);
        // With multi-currency back on, a negative rate writes 0.
        model.setValue("exchangerate", -2);
        ApprovalCurrencyHelper.updateOriCurrencyAmount(view, "in", "total");
        eq("0", model.getValue("oriinbudsumamount"));
    }

    /**
     * Indirect mode with rate 3 divides each amount: 250/3 = 83.33, 30/3 = 10, 100/3 = 33.33, 50/3
     * = 16.67 and 9/3 = 3. Rows 0 and 2 are roots and row 1 is a child of row 0, so the footers
     * add only rows 0 and 2: 83.33 + 16.67 = 100.00, 10 + 0 and 0 + 3.
     */
    @Test
    void budgetTreeGetsThreeOriginalColumnsAndFooters() {
        FormView view = form("pmas_budget", "multicurrency", true, "currency", cny, "oricurrency", usd,
                "convertmode", "INDIRECTEXRATE", "exchangerate", 3);
        IDataModel model = view.getModel();
        for (int[] r : new int[][]{{250, 30, 0, 0}, {100, 0, 0, 1}, {50, 0, 9, 0}}) {
            int row = model.createNewEntryRow("treeentryentity");
            model.setValue("budgetamount", r[0], row);
            model.setValue("vichangeamount", r[1], row);
            model.setValue("sichangeamount", r[2], row);
            model.setValue("pid", r[3] == 0 ? 0L : model.getEntryRowEntity("treeentryentity", 0).getPkValue(), row);
        }
        BudgetCurrencyHelper.updateOriCurrencyAmount(view);
        List<DynamicObject> rows = model.getEntryEntity("treeentryentity");
        String[][] expected = {{"83.33", "10", "0"}, {"33.33", "0", "0"}, {"16.67", "0", "3"}};
        for (int i = 0; i < 3; i++) {
            eq(expected[i][0], rows.get(i).get("oribudgetamount"));
            eq(expected[i][1], rows.get(i).get("orivichangeamount"));
            eq(expected[i][2], rows.get(i).get("orisichangeamount"));
        }
        assertEquals(Map.of("oribudgetamount", "$100.00", "orivichangeamount", "$10.00", "orisichangeamount", "$3.00"),
                view.<EntryGrid>getControl("treeentryentity").getFloatButtomData());
    }

    /**
     * The converter reads the rate and the currencies from the model, but takes the mode and the
     * amount as arguments.
     */
    @Test
    void conversionRules() {
        DynamicObject jpy = save("bd_currency", "number", "JPY", "amtprecision", 0, "sign", "¥");
        IDataModel approval = form("pmas_pro_approval", "currencyfield", cny, "oricurrency", usd, "exchangerate", "0.5").getModel();
        BigDecimal thousand = new BigDecimal(1000);
        // 1.234 × 0.5 = 0.617, which rounds to 0.62 at USD's precision of 2.
        eq("0.62", ApprovalCurrencyHelper.getOriCurrencyAmountByConvertMode(approval, "EXCVAL", new BigDecimal("1.234")));
        approval.setValue("exchangerate", "7.1");
        eq("140.85", ApprovalCurrencyHelper.getOriCurrencyAmountByConvertMode(approval, "INDIRECTEXRATE", thousand));
        for (String mode : new String[]{"OTHER", null}) {
            eq("0", ApprovalCurrencyHelper.getOriCurrencyAmountByConvertMode(approval, mode, thousand));
        }
        // A null amount converts to 0 rather than failing.
        eq("0", ApprovalCurrencyHelper.getOriCurrencyAmountByConvertMode(approval, "EXCVAL", null));
        approval.setValue("oricurrency", jpy);
        // JPY has precision 0, so 1000 / 7.1 = 140.85 rounds to the whole number 141.
        eq("141", ApprovalCurrencyHelper.getOriCurrencyAmountByConvertMode(approval, "INDIRECTEXRATE", thousand));
        // Each case breaks one input (zero rate, negative rate, no local currency) and expects 0.
        // The two lines after the check restore the rate and the currency, so the next case
        // changes only its own field.
        for (Object[] change : new Object[][]{{"exchangerate", 0}, {"exchangerate", -7.1}, {"currencyfield", null}}) {
            approval.setValue((String) change[0], change[1]);
            eq("0", ApprovalCurrencyHelper.getOriCurrencyAmountByConvertMode(approval, "INDIRECTEXRATE", thousand));
            approval.setValue("exchangerate", "7.1");
            approval.setValue("currencyfield", cny);
        }
        // The budget form reads its local currency from currency, not currencyfield. Until that
        // field is set, the result is 0 even with oricurrency and a rate present; afterwards it is
        // 10 × 2 = 20.
        IDataModel budget = form("pmas_budget", "oricurrency", usd, "exchangerate", 2).getModel();
        eq("0", BudgetCurrencyHelper.getOriCurrencyAmountByConvertMode(budget, "EXCVAL", BigDecimal.TEN));
        budget.setValue("currency", cny);
        eq("20", BudgetCurrencyHelper.getOriCurrencyAmountByConvertMode(budget, "EXCVAL", BigDecimal.TEN));
    }
}
