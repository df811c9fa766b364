/*
 * Holds one organisation's id, name and change-operation id as a serializable value, filled
 * through the three-argument constructor or the setters. toMap puts the same three values under
 * the camelCase field names, while toString prints them under lowercase labels, so the two outputs
 * do not share key names.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

/**
 * @Description 用于保存新增的父组织和新增的子组织的信息
 */
public class MergeSplitMsgInfo implements Serializable {

    /**
     * A fixed serialization id keeps instances serialized earlier readable while the field set
     * stays compatible.
     */
    private static final long serialVersionUID = -4690068594474667265L;

    /**
     * 新增父组织和新增子组织的org的值
     */
    private Long adminOrgId;
    /**
     * 新增父组织和新增子组织的名称
     */
    private String adminOrgName;
    /**
     * 新增父组织和新增子组织的changeoperate的值
     */
    private Long changeOperateId;

    public MergeSplitMsgInfo() {
    }

    public MergeSplitMsgInfo(Long adminOrgId, String adminOrgName, Long changeOperateId) {
        this.adminOrgId = adminOrgId;
        this.adminOrgName = adminOrgName;
        this.changeOperateId = changeOperateId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public String getAdminOrgName() {
        return adminOrgName;
    }

    public void setAdminOrgName(String adminOrgName) {
        this.adminOrgName = adminOrgName;
    }

    public Long getChangeOperateId() {
        return changeOperateId;
    }

    public void setChangeOperateId(Long changeOperateId) {
        this.changeOperateId = changeOperateId;
    }


    @Override
    public String toString() {
        return "MergeSplitMsgInfo{" +
                "adminorgid=" + adminOrgId +
                ", adminorgname='" + adminOrgName + '\'' +
                ", changeoperate=" + changeOperateId +
                '}';
    }

    /**
     * Builds a new map on each call, sized for exactly three entries. Null fields are stored as
     * null values rather than left out, so all three keys are always present.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("adminOrgId", adminOrgId);
        map.put("adminOrgName", adminOrgName);
        map.put("changeOperateId", changeOperateId);
        return map;
    }
}
