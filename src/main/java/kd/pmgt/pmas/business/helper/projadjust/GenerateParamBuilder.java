/*
 * Builds a GenerateParam.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each builder fills one GenerateParam. build returns that same instance, not a copy, so a with
 * call made after build still changes the param already returned.
 */
public class GenerateParamBuilder {
    private final GenerateParam param = new GenerateParam();

    /**
     * Use a new builder for each parameter set, since the builders share nothing.
     */
    public static GenerateParamBuilder generateParam() {
        return new GenerateParamBuilder();
    }

    public GenerateParamBuilder withProjectObj(DynamicObject projectObj) {
        param.projectObj = projectObj;
        return this;
    }

    /**
     * The array is stored as given. Changing it later changes the rows the generator will read.
     */
    public GenerateParamBuilder withPreNowTeamMenbers(DynamicObject[] members) {
        param.preNowTeamMenbers = members;
        return this;
    }

    public GenerateParamBuilder withPreOutNowTeamMenbers(DynamicObject[] members) {
        param.preOutNowTeamMenbers = members;
        return this;
    }

    public GenerateParamBuilder withProjLeaderObj(DynamicObject leader) {
        param.projLeaderObj = leader;
        return this;
    }

    public GenerateParamBuilder withOriProjLeaderObj(DynamicObject leader) {
        param.oriProjLeaderObj = leader;
        return this;
    }

    public GenerateParamBuilder withTelNo(String telNo) {
        param.telNo = telNo;
        return this;
    }

    public GenerateParamBuilder withOriTelNo(String telNo) {
        param.oriTelNo = telNo;
        return this;
    }

    /**
     * Fields never set stay null. The generator iterates both member arrays, so those arrays must
     * be set.
     */
    public GenerateParam build() {
        return param;
    }
}
