// Stand-in of the HR platform's history-model batch version-change parameter.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

public class HisVersionParamListBo {
    private boolean atomicTrans;
    private Long eventId;
    private List<HisVersionParamBo> listHisVersionParamBo;

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public List<HisVersionParamBo> getListHisVersionParamBo() {
        return listHisVersionParamBo;
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> listHisVersionParamBo) {
        this.listHisVersionParamBo = listHisVersionParamBo;
    }
}
