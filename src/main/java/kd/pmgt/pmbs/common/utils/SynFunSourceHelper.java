/*
 * Creates a project's fund source (pmas_projfundsource) from a bill's fund-source rows.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;

/**
 * Builds one project fund source from a bill and saves it. The bill's project, org, kind, currency
 * and people are copied in, and fixed status values are stamped on. Four header totals are summed
 * over the bill's fund-source rows, and each row is copied into the new fundentry collection. The
 * filled object is then numbered through CodeRuleHelper under the bill's org and saved. Returning
 * early on an empty row collection means nothing at all is created.
 */
public class SynFunSourceHelper {
    /**
     * Saves the first version (NEW, 1, valid, made by the system, audited) of the fund source of the
     * bill's project ("pro"), dated in the year of applyDate, with one row per fundsourceentry row
     * and the sums of their amounts. A bill without fund-source rows makes none. The number comes
     * from the code rule, else it is the project number plus "_FUND".
     */
    public static void createFunSource(DynamicObject bill, Date applyDate, String sourceEntity) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("fundsourceentry");
        // The caller gets no signal whether a fund source was saved.
        if (rows.isEmpty()) {
            return;
        }
        // The project is dereferenced below for its name and number, so the bill must carry a
        // "pro" reference.
        DynamicObject project = bill.getDynamicObject("pro");
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("pmas_projfundsource");
        source.set("project", project);
        source.set("org", bill.get("org"));
        source.set("createorg", bill.get("createorg"));
        source.set("projkind", bill.get("kind"));
        source.set("currency", bill.get("currencyfield"));
        source.set("creator", bill.get("creator"));
        source.set("auditor", bill.get("auditor"));
        // Creation and audit dates are both the current time because the record is born already
        // audited.
        source.set("createtime", new Date());
        source.set("auditdate", new Date());
        source.set("billstatus", StatusEnum.CHECKED.getValue());
        source.set("issys", DefaultEnum.YES.getValue());
        source.set("isvalid", Boolean.TRUE);
        source.set("type", BillTypeEnum.NEW.getValue());
        source.set("version", BigDecimal.ONE);
        source.set("sourceentity", sourceEntity);
        // The localized pattern's %s is filled with the project's name.
        source.set("billname", String.format(ResManager.loadKDString("%s_资金来源", "SynFunSourceHelper_0", "pmgt-pmbs-common", new Object[0]),
                project.getString("name")));
        // Without an apply date the year field is left unset.
        if (applyDate != null) {
            // The year is read in the server's default zone, and the stored value is midnight of 1
            // January in that zone; for example 2024-06-15 gives 2024-01-01 00:00 local time.
            int year = applyDate.toInstant().atZone(ZoneId.systemDefault()).getYear();
            source.set("year", Date.from(LocalDate.of(year, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
        // Each pair maps a header total to the row column it sums; for example, rows with amount
        // 60 and 40 give curinvestamt 100.
        String[][] sums = {{"totalamount", "sumamount"}, {"oritotalamount", "orisumamount"}, {"curinvestamt", "amount"}, {"oricurinvestamt", "oriamount"}};
        for (String[] sum : sums) {
            // The reduction starts at zero and adds every row's value of that column.
            source.set(sum[0], rows.stream().map(row -> row.getBigDecimal(sum[1])).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        // Rows are copied in the bill's order. A row's "sumamount" becomes the entry's amount, and
        // its "amount" becomes the current-entry amount.
        DynamicObjectCollection entries = source.getDynamicObjectCollection("fundentry");
        for (DynamicObject row : rows) {
            DynamicObject entry = entries.addNew();
            entry.set("sourcetype", row.get("sourcetype"));
            entry.set("formofinvest", row.get("formofinvest"));
            entry.set("amount", row.get("sumamount"));
            entry.set("oriamount", row.get("orisumamount"));
            entry.set("currententryamt", row.get("amount"));
            entry.set("oricurrententryamt", row.get("oriamount"));
            entry.set("investcurrency", row.get("currency"));
            entry.set("scale", row.get("scale"));
            entry.set("note", row.get("funddescription"));
        }
        DynamicObject org = bill.getDynamicObject("org");
        // The code rule is looked up with the bill's org id, so the bill must have an org. The
        // rule sees the filled source, rows included.
        String billNo = CodeRuleHelper.getBillNo("pmas_projfundsource", source, org.getPkValue().toString());
        // A null or empty number falls back to the project number; for example, project P0 gets
        // "P0_FUND".
        source.set("billno", StringUtils.isEmpty(billNo) ? project.getString("number") + "_FUND" : billNo);
        // Only the new source is saved here; no other fund source is touched.
        SaveServiceHelper.save(new DynamicObject[]{source});
    }
}
