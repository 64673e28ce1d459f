/*
 * What the audit of a project approval passes from saveSysProAuto to updateDownFlowBill: the
 * approval, the project made or updated for it, and the team bill built from it.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class ApproveContext {
    private DynamicObject approvePro;
    private DynamicObject sysPro;
    private DynamicObject proTeam;
    private boolean generateTeam;

    public DynamicObject getApprovePro() {
        return approvePro;
    }

    public void setApprovePro(DynamicObject approvePro) {
        this.approvePro = approvePro;
    }

    public DynamicObject getSysPro() {
        return sysPro;
    }

    public void setSysPro(DynamicObject sysPro) {
        this.sysPro = sysPro;
    }

    public DynamicObject getProTeam() {
        return proTeam;
    }

    public void setProTeam(DynamicObject proTeam) {
        this.proTeam = proTeam;
    }

    public boolean isGenerateTeam() {
        return generateTeam;
    }

    public void setGenerateTeam(boolean generateTeam) {
        this.generateTeam = generateTeam;
    }
}
