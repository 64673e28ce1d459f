/*
 * The approved amounts of a project's initiation: those of its audited approval
 * (pmas_pro_approval), and for a year those of the latest audited amount change
 * (pmas_approval_amtmodify) of that year, which replace them.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectInitiationHelper {
    /**
     * The project's approved amount of the year: the year amount after the latest audited amount
     * change of that year; else the audited approval's year amount (proyearbudgetamt) when it was
     * applied for in that year (projectapplydate, or createtime when empty); else zero.
     */
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project) {
        DynamicObject modify = lastModify(year, project.getPkValue());
        if (modify != null) {
            return modify.getBigDecimal("afterproyearamt");
        }
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{
                new QFilter("pro", "=", project.getPkValue()).and("billstatus", "=", StatusEnum.CHECKED.getValue())});
        if (approval == null) {
            return BigDecimal.ZERO;
        }
        Date applyDate = approval.getDate("projectapplydate") != null ? approval.getDate("projectapplydate") : approval.getDate("createtime");
        return applyDate != null && yearOf(applyDate) == yearOf(year) ? approval.getBigDecimal("proyearbudgetamt") : BigDecimal.ZERO;
    }

    /** The project's total amount after the latest audited amount change of the year, else the amount given. */
    public BigDecimal getLastApprovalAmt(Date year, Long projectId, BigDecimal amount) {
        DynamicObject modify = lastModify(year, projectId);
        return modify == null ? amount : modify.getBigDecimal("afterproamt");
    }

    private static DynamicObject lastModify(Date year, Object projectId) {
        DynamicObject[] modifies = BusinessDataServiceHelper.load("pmas_approval_amtmodify", "afterproamt,afterproyearamt",
                new QFilter[]{new QFilter("project", "=", projectId).and("billstatus", "=", StatusEnum.CHECKED.getValue())
                        .and("YEAR(year)", "=", yearOf(year))}, "auditdate desc", 1);
        return modifies.length == 0 ? null : modifies[0];
    }

    private static int yearOf(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
    }
}
