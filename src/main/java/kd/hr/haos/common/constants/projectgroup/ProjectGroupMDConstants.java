/*
 * Project team change type ids and an enabled filter; FILTER_ENABLE is one QFilter instance,
 * created once and shared by every user.
 */
package kd.hr.haos.common.constants.projectgroup;

import kd.bos.orm.query.QFilter;

/**
 * 项目团队主数据常量
 */
public interface ProjectGroupMDConstants {
    /**
     * 项目团队变动类型（haos_projchangetype）：新设、变更上级、停用
     */
    long CHANGE_TYPE_NEW = 1010L;
    long CHANGETYPE_CHANGEPARENT = 1030L;
    long CHANGETYPE_DISABLE_ID = 1040L;

    /**
     * 已启用
     */
    QFilter FILTER_ENABLE = new QFilter("enable", "=", "1");
}
