/* Stand-in of the platform interface, written from its callers in this project: the workflow service. */
package kd.bos.workflow.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IWorkflowService {
    List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, String operation);
}
