// Stand-in of the HR platform's history-model version-change parameter.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionParamBo {
    private String operateType;
    private String entityNumber;
    private boolean atomicTrans;
    private DynamicObject[] hisDyns;
    private boolean needProcessAttachment = true;
    private long[] firstVersionIds;
    private Long eventId;
    private List<Map<String, Object>> customizedFieldValues;

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    public void setNeedProcessAttachment(boolean needProcessAttachment) {
        this.needProcessAttachment = needProcessAttachment;
    }

    public long[] getFirstVersionIds() {
        return firstVersionIds;
    }

    public void setFirstVersionIds(long[] firstVersionIds) {
        this.firstVersionIds = firstVersionIds;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public List<Map<String, Object>> getCustomizedFieldValues() {
        return customizedFieldValues;
    }

    public void setCustomizedFieldValues(List<Map<String, Object>> customizedFieldValues) {
        this.customizedFieldValues = customizedFieldValues;
    }

    public void setCustomizedFiledValue(List<Map<String, Object>> customizedFieldValues) {
        this.customizedFieldValues = customizedFieldValues;
    }
}
