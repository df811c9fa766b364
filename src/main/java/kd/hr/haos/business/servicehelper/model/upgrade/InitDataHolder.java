/*
 * Pairs an InitHisData with a map from Long keys to DynamicObject instances so both travel
 * together as one argument.
 */
package kd.hr.haos.business.servicehelper.model.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @title: InitDataHolder
 */
public class InitDataHolder {
    private InitHisData initHisData;
    private Map<Long, DynamicObject> initKeyAdminOrgMap;

    /**
     * Both references are kept as given, so later changes to either map are visible through the
     * getters.
     */
    public InitDataHolder(InitHisData initHisData, Map<Long, DynamicObject> initKeyAdminOrgMap) {
        this.initHisData = initHisData;
        this.initKeyAdminOrgMap = initKeyAdminOrgMap;
    }

    public InitHisData getInitHisData() {
        return initHisData;
    }

    public void setInitHisData(InitHisData initHisData) {
        this.initHisData = initHisData;
    }

    public Map<Long, DynamicObject> getInitKeyAdminOrgMap() {
        return initKeyAdminOrgMap;
    }

    public void setInitKeyAdminOrgMap(Map<Long, DynamicObject> initKeyAdminOrgMap) {
        this.initKeyAdminOrgMap = initKeyAdminOrgMap;
    }
}
