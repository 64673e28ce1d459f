/*
 * Pushes a source bill to a target entity by the push rule between them, saves the target and
 * records the link in the given link tables. The rule is the resource
 * pushrule/<source>-<target>.json: "fields" maps target fields to source fields, "values" gives
 * target fields fixed values, and "entries" fills a target entry with one row per row of the source
 * entry named by "from", by the same kind of rule.
 */
package kd.pmgt.pmbs.business.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /** Builds the target from the stored source, saves it, links the two and returns the target. */
    public DynamicObject pushAction() {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, sourceEntity);
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        apply(rule(), source, target);
        SaveServiceHelper.save(new DynamicObject[]{target});
        for (AssociatedTableModel tableModel : tableModels) {
            DB.execute(DBRoute.of(tableModel.getRouteKey()), "insert into " + tableModel.getTableName()
                    + " (fsbillid, ftbillid) values (?, ?)", new Object[]{sourceId, target.getPkValue()});
        }
        return target;
    }

    private JSONObject rule() {
        String name = "pushrule/" + sourceEntity + "-" + targetEntity + ".json";
        try (InputStream in = AutoPushOperation.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new KDBizException("No push rule from " + sourceEntity + " to " + targetEntity + ".");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void apply(JSONObject rule, DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> field : rule.getJSONObject("fields").entrySet()) {
            target.set(field.getKey(), source.get(field.getValue().toString()));
        }
        JSONObject values = rule.getJSONObject("values");
        if (values != null) {
            values.forEach(target::set);
        }
        JSONObject entries = rule.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject entryRule = entries.getJSONObject(entry);
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry);
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(entryRule.getString("from"))) {
                    apply(entryRule, sourceRow, rows.addNew());
                }
            }
        }
    }
}
