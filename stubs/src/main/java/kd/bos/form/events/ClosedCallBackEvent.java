/* Stand-in of the platform class, written from its callers in this project: what a closed form
 * returns to its caller's plug-in. */
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final Object source;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.source = source;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public Object getSource() {
        return source;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
