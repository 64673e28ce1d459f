/*
 * Generates a team adjustment bill from a project's team before and after a change.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;

public interface IGenerateTeamAdjust {
    void generateTeamAdjust(GenerateParam param, TeamAdjustDescEnum descEnum);
}
