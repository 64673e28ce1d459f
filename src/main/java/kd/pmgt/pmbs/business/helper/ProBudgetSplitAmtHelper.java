/*
 * What a parent project's budget still allows its child projects to split off, per budget item and
 * in total.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ProBudgetSplitAmtHelper {
    public static Map<Long, BigDecimal> getBudgetTotalCanSplitAmt(DynamicObject parentProject) {
        throw new UnsupportedOperationException("Made to work in issue F.");
    }

    public static Map<Long, BigDecimal> getBudgetYearCanSplitAmt(DynamicObject parentProject, Date year) {
        throw new UnsupportedOperationException("Made to work in issue F.");
    }

    public static BigDecimal getProjectCanSplitBudgetAmt(DynamicObject parentProject) {
        throw new UnsupportedOperationException("Made to work in issue F.");
    }

    public static BigDecimal getProjectCanSplitYearBudgetAmt(DynamicObject parentProject) {
        throw new UnsupportedOperationException("Made to work in issue F.");
    }
}
