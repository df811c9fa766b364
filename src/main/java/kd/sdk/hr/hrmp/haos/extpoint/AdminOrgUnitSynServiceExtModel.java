/*
 * Mutable holder passed to IAdminOrgUnitSyncServiceExt.afterCreateOrgParam, carrying the admin org
 * rows, the platform OrgParam list and a flag. The getters return the same list objects the
 * setters stored, so changes a plugin makes to the lists are seen by whoever holds the model.
 */
package kd.sdk.hr.hrmp.haos.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgParam;

/**
 * 行政组织同步扩展点参数
 */
public class AdminOrgUnitSynServiceExtModel {

    private List<DynamicObject> adminOrgList;

    /**
     * In the sync task test, the sizes of this list summed over all plugin calls equal the number
     * of orgs pushed.
     */
    private List<OrgParam> orgParamList;

    private boolean initUpdateRoot;

    public List<DynamicObject> getAdminOrgList() {
        return adminOrgList;
    }

    public void setAdminOrgList(List<DynamicObject> adminOrgList) {
        this.adminOrgList = adminOrgList;
    }

    public List<OrgParam> getOrgParamList() {
        return orgParamList;
    }

    public void setOrgParamList(List<OrgParam> orgParamList) {
        this.orgParamList = orgParamList;
    }

    public boolean isInitUpdateRoot() {
        return initUpdateRoot;
    }

    public void setInitUpdateRoot(boolean initUpdateRoot) {
        this.initUpdateRoot = initUpdateRoot;
    }
}
