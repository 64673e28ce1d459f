/*
 * Generates the team adjustment bill of a change of project leader.
 */
package kd.pmgt.pmas.business.helper.projadjust;

import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;

public class ChLeaderGenerateTeamAdjust implements IGenerateTeamAdjust {
    @Override
    public void generateTeamAdjust(GenerateParam param, TeamAdjustDescEnum descEnum) {
        throw new UnsupportedOperationException("Made to work in issue I.");
    }
}
