/*
 * A supervision key property: its id and the description shown for it.
 */
package kd.pmgt.pmbs.business.model.pmbs;

public class SupervisePropModel {
    private final Long id;
    private final String propDesc;

    public SupervisePropModel(Long id, String propDesc) {
        this.id = id;
        this.propDesc = propDesc;
    }

    public Long getId() {
        return id;
    }

    public String getPropDesc() {
        return propDesc;
    }
}
