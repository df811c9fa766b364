/*
 * Bundles four maps, each from a Long key to a list of DynamicObject rows. The class has getters
 * but no setters, so once it is constructed only code in this package can reassign the fields,
 * which are package-private.
 */
package kd.hr.haos.business.servicehelper.model.upgrade;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @title: InitHisData
 */
public class InitHisData {

    Map<Long, List<DynamicObject>> orgHisDyn;
    Map<Long, List<DynamicObject>> orgHisStruct;
    Map<Long, List<DynamicObject>> orgHisSortCode;
    Map<Long, List<DynamicObject>> orgTeamHisStruct;

    /**
     * All four parameters share one type, so the compiler cannot catch swapped arguments. They
     * must be passed in the order orgHisDyn, orgHisStruct, orgHisSortCode, orgTeamHisStruct.
     */
    public InitHisData(Map<Long, List<DynamicObject>> orgHisDyn,
                       Map<Long, List<DynamicObject>> orgHisStruct,
                       Map<Long, List<DynamicObject>> orgHisSortCode, Map<Long, List<DynamicObject>> orgTeamHisStruct) {
        this.orgHisDyn = orgHisDyn;
        this.orgHisStruct = orgHisStruct;
        this.orgHisSortCode = orgHisSortCode;
        this.orgTeamHisStruct = orgTeamHisStruct;
    }

    public Map<Long, List<DynamicObject>> getOrgTeamHisStruct() {
        return orgTeamHisStruct;
    }

    public Map<Long, List<DynamicObject>> getOrgHisDyn() {
        return orgHisDyn;
    }

    public Map<Long, List<DynamicObject>> getOrgHisStruct() {
        return orgHisStruct;
    }

    public Map<Long, List<DynamicObject>> getOrgHisSortCode() {
        return orgHisSortCode;
    }
}
