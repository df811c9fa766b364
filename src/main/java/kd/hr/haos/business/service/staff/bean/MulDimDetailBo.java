/*
 * One multi-dimension detail with its dimension values, matched against a person's dimension
 * record by mapping.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一条多维度编制明细（haos_muldimendetail）：其维度取值（维度标识 vs 值id，0 表示不限）
 */
public class MulDimDetailBo {

    private final Long id;

    private final Long bo;

    private final Map<String, Long> dimensionValueMap;

    public MulDimDetailBo(Long id, Long bo, Map<String, Long> dimensionValueMap) {
        this.id = id;
        this.bo = bo;
        this.dimensionValueMap = dimensionValueMap;
    }

    /**
     * 人员任职编制维度记录的各维度取值都与本明细的维度取值（非0的）一致时，返回本明细id，否则返回 null
     */
    public Long mapping(DynamicObject orgPersonStaffInfo) {
        boolean hasDimension = false;
        for (Map.Entry<String, Long> entry : dimensionValueMap.entrySet()) {
            Long value = entry.getValue();
            // A null or 0 value puts no constraint on that dimension.
            if (value == null || value == 0L) {
                continue;
            }
            hasDimension = true;
            // The record's value for the same key must equal the detail's value; the first
            // mismatch rejects the record.
            if (!Objects.equals(value, orgPersonStaffInfo.getLong(entry.getKey()))) {
                return null;
            }
        }
        // A detail whose values are all 0 or null matches no record. Example: job 7 with
        // dutyworkrole 0 matches a record with job 7 and any duty role.
        return hasDimension ? id : null;
    }

    public Long getId() {
        return id;
    }

    public Long getBo() {
        return bo;
    }
}
