/*
 * Operations offered by a project-team service. New saves, changes and disables go through the
 * history model and each returns a batch version-change response. The interface also covers
 * changing cooperation relations and building permission query filters.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.model.prj.OpParam;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;

public interface IOpService {

    /**
     * All three versioned operations take adOrgTeamId; change also takes an OpParam and disable
     * takes a date.
     */
    HisResponse<BatchVersionChangeRespData> saveNew(DynamicObject[] needCreateDys, Long adOrgTeamId);
    HisResponse<BatchVersionChangeRespData> change(DynamicObject[] needUpdateDys, Long adOrgTeamId, OpParam opParam);
    HisResponse<BatchVersionChangeRespData> disable(DynamicObject[] needDisableDys,Long adOrgTeamId, Date disableDate);
    void changeCoopRel(DynamicObject[] dynamicObjects, Long iD);
    QFilter getOrgTeamTypeFilter(DynamicObject dynamicObject, String permItemId, String appId, Long iD);
    QFilter getProTeamCoopOrgPermFilter(String appId, String permItemId, String prjTeamNum);

}
