/* Stand-in of the platform class, written from its callers in this project: a base-data field of the design metadata. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    private String baseEntityId;
    private boolean bizBasedata;
    private boolean viewDetail;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public boolean isBizBasedata() {
        return bizBasedata;
    }

    public void setBizBasedata(boolean bizBasedata) {
        this.bizBasedata = bizBasedata;
    }

    public boolean isViewDetail() {
        return viewDetail;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }
}
