package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

/**
 * 架构方案常量
 */
public interface StructProjectConstants {
    /** 行政组织结构（haos_adminorgstruct）限定为行政组织架构方案，每次取得新的过滤条件 */
    Supplier<QFilter> ORG_STRUCT_FILTER = () -> new QFilter("structproject", "=", AdminOrgConstants.ADMINORG_STRUCT);
    /** 组织团队结构（haos_adminorgstructure）限定为行政组织架构方案，每次取得新的过滤条件 */
    Supplier<QFilter> ORG_STRUCTURE_FILTER = () -> new QFilter("structproject", "=", AdminOrgConstants.ADMINORG_STRUCT);
}
