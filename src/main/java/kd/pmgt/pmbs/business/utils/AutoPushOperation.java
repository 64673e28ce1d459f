/*
 * Pushes a source bill to a target entity by the push rule between them, saves the target and
 * records the link in the given link tables.
 */
package kd.pmgt.pmbs.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AutoPushOperation {
    private final Object sourceId;
    private final String sourceEntity;
    private final String targetEntity;
    private final String appId;
    private final String ruleId;
    private final List<AssociatedTableModel> tableModels;

    public AutoPushOperation(Object sourceId, String sourceEntity, String targetEntity, String appId, String ruleId,
                             List<AssociatedTableModel> tableModels) {
        this.sourceId = sourceId;
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.appId = appId;
        this.ruleId = ruleId;
        this.tableModels = tableModels;
    }

    public DynamicObject pushAction() {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }
}
