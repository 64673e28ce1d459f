/* Stand-in of the platform class, written from its callers in this project: which entity, and which of its properties, a reference reads. */
package kd.bos.entity;

public class RefPropType {
    private String id;
    private boolean master;
    private String props;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public String getProps() {
        return props;
    }

    public void setProps(String props) {
        this.props = props;
    }
}
