/*
 * What a team adjustment is generated from: the project, its team before the change, and the old
 * and new leader with their phone numbers.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.bos.dataentity.entity.DynamicObject;

public class GenerateParam {
    DynamicObject projectObj;
    DynamicObject[] preNowTeamMenbers;
    DynamicObject[] preOutNowTeamMenbers;
    DynamicObject projLeaderObj;
    DynamicObject oriProjLeaderObj;
    String telNo;
    String oriTelNo;
}
