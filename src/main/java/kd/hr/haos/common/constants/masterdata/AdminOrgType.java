/*
 * Maps the four admin org type standards to fixed ids; getById finds the constant for an id.
 */
package kd.hr.haos.common.constants.masterdata;

/**
 * 行政组织类型标准（haos_adminorgtype.adminorgtypestd 的 id）
 */
public enum AdminOrgType {
    /** 集团 */
    GROUP(1010L),
    /** 公司 */
    COMPANY(1020L),
    /** 区域 */
    REGION(1030L),
    /** 部门 */
    DEPARTMENT(1040L);

    private final long id;

    AdminOrgType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** 未知的 id 返回 null */
    public static AdminOrgType getById(long id) {
        // Linear scan over the four constants; their ids are distinct, so at most one matches.
        for (AdminOrgType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
