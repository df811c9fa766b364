/*
 * Holds admin org constants: the sort index cap under one parent, the two structure scheme ids,
 * and the company change type codes.
 */
package kd.hr.haos.common.constants.masterdata;

/**
 * 行政组织常量
 */
public interface AdminOrgConstants {
    /** 同一上级下排序号的最大值（排序码每段5位） */
    int MAX_INDEX = 99999;
    /** 行政组织结构方案 */
    Long ADMINORG_STRUCT = 1010L;
    /** 项目团队结构方案 */
    Long PROJECT_TEAM = 1020L;

    /**
     * 所属公司变更类型
     */
    enum CompanyChangeType {
        /** 所属公司未变 */
        NO_CHANGE("0"),
        /** 公司本身变更 */
        SELF_CHANGE("1");

        private final String code;

        CompanyChangeType(String code) {
            this.code = code;
        }

        /**
         * Returns the stored string code, "0" or "1".
         */
        public String code() {
            return code;
        }
    }
}
