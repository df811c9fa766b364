// Stand-in of the HR platform's history-model enable/disable parameter.
package kd.hr.hbp.business.domain.model.newhismodel.enable;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;

public class HisEnableParamBo {
    private boolean disabled;
    private HisBaseBo hisBaseBo;

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public HisBaseBo getHisBaseBo() {
        return hisBaseBo;
    }

    public void setHisBaseBo(HisBaseBo hisBaseBo) {
        this.hisBaseBo = hisBaseBo;
    }
}
