/*
 * Generates the project budget items (pmas_projectbudget) of a budget bill's tree.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class ProjectBudgetGenerateHelper {
    public static void generateProjectBudget(DynamicObject budget, String sourceType) {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }
}
