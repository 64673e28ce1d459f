/*
 * The module's system parameters about projects.
 */
package kd.pmgt.pmbs.business.helper.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectPermFilterHelper {
    /**
     * The app parameter enableProBudgetCtrl (project budget control), stored like the app's other
     * parameters in bos_customparam_app; false unless it is "true".
     */
    public static boolean getEnableProBudgetSysParam() {
        QFilter qFilter = new QFilter("appid", "=", "03PF22H/7KKW").and("key", "=", "enableProBudgetCtrl");
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_customparam_app", "id,value", new QFilter[]{qFilter});
        return param != null && Boolean.parseBoolean(param.getString("value"));
    }
}
