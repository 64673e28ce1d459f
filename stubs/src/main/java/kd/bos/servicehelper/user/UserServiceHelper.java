/* Stand-in of the platform class, written from its callers in this project: users. A user's main
 * organization is the org (dpt) of the first row of the stored user's entryentity that is not a
 * part-time job (ispartjob); 0 when there is none. */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (!row.getBoolean("ispartjob") && row.getLong("dpt_id") != 0) {
                    return row.getLong("dpt_id");
                }
            }
        }
        return 0L;
    }
}
