/*
 * The module's system parameters about projects.
 */
package kd.pmgt.pmbs.business.helper.project;

public class ProjectPermFilterHelper {
    public static boolean getEnableProBudgetSysParam() {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }
}
