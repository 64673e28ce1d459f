/*
 * Builds a GenerateParam.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.dataentity.entity.DynamicObject;

public class GenerateParamBuilder {
    public static GenerateParamBuilder generateParam() {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }

    public GenerateParamBuilder withProjectObj(DynamicObject projectObj) {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }

    public GenerateParamBuilder withPreNowTeamMenbers(DynamicObject[] members) {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }

    public GenerateParamBuilder withPreOutNowTeamMenbers(DynamicObject[] members) {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }

    public GenerateParamBuilder withProjLeaderObj(DynamicObject leader) {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }

    public GenerateParamBuilder withOriProjLeaderObj(DynamicObject leader) {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }

    public GenerateParamBuilder withTelNo(String telNo) {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }

    public GenerateParamBuilder withOriTelNo(String telNo) {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }

    public GenerateParam build() {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }
}
