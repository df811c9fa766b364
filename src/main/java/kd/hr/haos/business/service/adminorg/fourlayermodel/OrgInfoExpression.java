/*
 * Bundles the facts for a rule about an org whose type changes: a pair of AdminOrgType values, the
 * org record, and three maps from org id to group, company and department entries. Rules receive
 * it as an Expression and read it through the getters.
 */
package kd.hr.haos.business.service.adminorg.fourlayermodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;

/**
 * An org whose type changes: its old and new type, the org itself and its group, company and
 * department history entries keyed by org id.
 */
public class OrgInfoExpression implements Expression {

    private Pair<AdminOrgType, AdminOrgType> typePair;

    private DynamicObject curOrg;

    private Map<Long, DynamicObject> groupInfoMap;

    private Map<Long, DynamicObject> companyInfoMap;

    private Map<Long, DynamicObject> departmentInfoMap;

    /**
     * Nothing is checked or copied here, so null arguments and later changes to the caller's maps
     * show through the getters.
     */
    public OrgInfoExpression(Pair<AdminOrgType, AdminOrgType> typePair, DynamicObject curOrg,
                             Map<Long, DynamicObject> groupInfoMap, Map<Long, DynamicObject> companyInfoMap,
                             Map<Long, DynamicObject> departmentInfoMap) {
        this.typePair = typePair;
        this.curOrg = curOrg;
        this.groupInfoMap = groupInfoMap;
        this.companyInfoMap = companyInfoMap;
        this.departmentInfoMap = departmentInfoMap;
    }

    public Pair<AdminOrgType, AdminOrgType> getTypePair() {
        return typePair;
    }

    public DynamicObject getCurOrg() {
        return curOrg;
    }

    public Map<Long, DynamicObject> getGroupInfoMap() {
        return groupInfoMap;
    }

    public Map<Long, DynamicObject> getCompanyInfoMap() {
        return companyInfoMap;
    }

    public Map<Long, DynamicObject> getDepartmentInfoMap() {
        return departmentInfoMap;
    }
}
