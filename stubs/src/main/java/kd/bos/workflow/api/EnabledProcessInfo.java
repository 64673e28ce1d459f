/* Stand-in of the platform class, written from its callers in this project: an enabled workflow process. */
package kd.bos.workflow.api;

public class EnabledProcessInfo {
}
