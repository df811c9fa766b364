/*
 * Carrier for two result maps, one for use orgs and one for duty orgs, each from an org key to its
 * named figures; both stay null until set and are returned as stored.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Map;

/**
 * Use-org and duty-org occupation figures, keyed by the org boid as a String.
 */
public class OccupyStaffResult {

    private Map<String, Map<String, Object>> useOrgMap;

    private Map<String, Map<String, Object>> dutyOrgMap;

    public Map<String, Map<String, Object>> getUseOrgMap() {
        return useOrgMap;
    }

    public void setUseOrgMap(Map<String, Map<String, Object>> useOrgMap) {
        this.useOrgMap = useOrgMap;
    }

    public Map<String, Map<String, Object>> getDutyOrgMap() {
        return dutyOrgMap;
    }

    public void setDutyOrgMap(Map<String, Map<String, Object>> dutyOrgMap) {
        this.dutyOrgMap = dutyOrgMap;
    }
}
