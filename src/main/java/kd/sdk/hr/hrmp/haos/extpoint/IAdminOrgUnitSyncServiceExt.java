package kd.sdk.hr.hrmp.haos.extpoint;

/**
 * 行政组织同步到通用基础组织的扩展点
 */
public interface IAdminOrgUnitSyncServiceExt {

    /**
     * Called after the org params are built and before they are sent; a plugin may change the params in place.
     */
    default void afterCreateOrgParam(AdminOrgUnitSynServiceExtModel model) {
    }
}
