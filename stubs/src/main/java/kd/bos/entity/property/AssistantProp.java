/* Stand-in of the platform class, written from its callers in this project: an assistant-data field, a base-data field on bos_assistantdata_detail limited to one group. */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;
    private LongProp refIdProp;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    public LongProp getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(LongProp refIdProp) {
        this.refIdProp = refIdProp;
    }
}
