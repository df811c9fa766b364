/*
 * Looks up the organisations the current request user is authorised for in the "haos" app on the
 * admin org detail entity. It repackages that result as the platform's HasPermOrgResult.
 */
package kd.hr.haos.business.util;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 组织权限
 */
public class OrgPermHelper {

    private static final String APP_ID = "haos";
    private static final String ADMIN_ORG_ENTITY = "haos_adminorgdetail";

    private OrgPermHelper() {
    }

    /**
     * 当前用户在行政组织上有权限的 HR 管理组织
     */
    public static HasPermOrgResult getHRPermOrg() {
        AuthorizedOrgResult result = HRPermissionServiceHelper.getUserAuthorizedOrgs(
                RequestContext.get().getCurrUserId(), APP_ID, ADMIN_ORG_ENTITY);
        // The all-organisations flag and the organisation list are handed over as returned,
        // without filtering.
        return new HasPermOrgResult(result.isHasAllOrgPerm(), result.getHasPermOrgs());
    }
}
