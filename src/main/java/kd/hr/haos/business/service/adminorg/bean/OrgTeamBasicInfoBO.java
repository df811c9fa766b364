/*
 * Immutable settings for syncing org teams: the classification, team type, org type and
 * number-prefix ids, plus the names of the key and parent-key fields in the source data. Every
 * value is set once by the constructor and read through a getter, and none is checked for null.
 */
package kd.hr.haos.business.service.adminorg.bean;

/**
 * 组织团队同步的基本信息：分类、团队类型、组织类型、编号前缀，以及源数据的主键/上级字段
 */
public class OrgTeamBasicInfoBO {

    private final Long otClassify;

    private final Long teamType;

    private final Long orgType;

    private final Long prefixId;

    private final String keyField;

    /**
     * Names the source field that holds a record's parent key, which is matched against the field
     * named by keyField.
     */
    private final String parentKeyField;

    public OrgTeamBasicInfoBO(Long otClassify, Long teamType, Long orgType, Long prefixId, String keyField,
        String parentKeyField) {
        this.otClassify = otClassify;
        this.teamType = teamType;
        this.orgType = orgType;
        this.prefixId = prefixId;
        this.keyField = keyField;
        this.parentKeyField = parentKeyField;
    }

    public Long getOtClassify() {
        return otClassify;
    }

    public Long getTeamType() {
        return teamType;
    }

    public Long getOrgType() {
        return orgType;
    }

    public Long getPrefixId() {
        return prefixId;
    }

    public String getKeyField() {
        return keyField;
    }

    public String getParentKeyField() {
        return parentKeyField;
    }
}
