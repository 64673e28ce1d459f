/*
 * The approved amounts of a project's initiation.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ProjectInitiationHelper {
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }

    public BigDecimal getLastApprovalAmt(Date year, Long projectId, BigDecimal amount) {
        throw new UnsupportedOperationException("Made to work in issue G.");
    }
}
