/* Stand-in of the platform class, written from its callers in this project: hands out platform
 * services: the workflow service, whose enabled processes for a bill and operation are the enabled
 * wf_process records that callers store for the bill's entity and that operation. */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.IWorkflowService;

public class ServiceFactory {
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass != IWorkflowService.class) {
            throw new KDBizException("Service " + serviceClass.getName() + " is not available.");
        }
        IWorkflowService workflow = (bill, operation) -> {
            QFilter filter = new QFilter("entity", "=", bill.getDataEntityType().getName()).and("operation", "=", operation)
                    .and("enable", "=", true);
            List<EnabledProcessInfo> processes = new ArrayList<>();
            for (DynamicObject process : BusinessDataServiceHelper.load("wf_process", "id", new QFilter[]{filter})) {
                processes.add(new EnabledProcessInfo());
            }
            return processes;
        };
        return serviceClass.cast(workflow);
    }
}
