/*
 * Shared base for project-team data services that builds new project team records from existing
 * ones. init must run before the other methods, because it fills the number prefix, the id
 * generator and the entity types that createPrjOrgWithPrjMasterBo uses; until then those fields
 * are null. createPrjOrgWithPrjMasterBo copies the source record found under the master bean's
 * vid, then overwrites its effect range and three references. Only a ProjectGroupChangeService
 * subclass also stores the source version id. copyMasterData copies a record into an empty object
 * taken from the repository.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.service.projectgroup.bean.cascade.PRJMasterBo;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 *方便根据子类不同，进行一些细微的差异化处理
 */
public abstract class AbstractProjectGroupDataService {

    private static final OrgTeamBasicInfoBO PRJ_ORG_TEAM_BASIC_INFO_BO = OrgTeamSynService.PRJ_ORG_TEAM_BASIC_INFO_BO;
    protected String prjOtNumberPrefix;
    protected IdCreator idCreator;

    private MainEntityType prjOrgDt;
    private DynamicObjectType prjOrgDtOnlyId;
    private DynamicObjectType bosDt;
    private DynamicObjectType adOrgDt;

    void init() {
        // The prefix is looked up through OrgTeamSynService for prefix id 1020.
        this.prjOtNumberPrefix = OrgTeamSynService.getNumberByPrefixId(1020L);
        this.idCreator = new IdCreator();
        this.prjOrgDt = MetadataServiceHelper.getDataEntityType("haos_projteambaseinfo");
        // These reference types carry only the id property, so each reference object built below
        // holds nothing but its id.
        this.bosDt = EntityMetadataCache.getSubDataEntityType("bos_org", Collections.singletonList("id"));
        this.adOrgDt = EntityMetadataCache.getSubDataEntityType("haos_adminorgdetail",
                Collections.singletonList("id"));
        this.prjOrgDtOnlyId = EntityMetadataCache.getSubDataEntityType("haos_projteambaseinfo",
                Collections.singletonList("id"));
    }

    DynamicObject createPrjOrgWithPrjMasterBo(Map<Long, DynamicObject> idVsPrjOrg, PRJMasterBo prjMasterBo) {
        //基于原数据创建新版本
        DynamicObject sourcePrjOrg = idVsPrjOrg.get(prjMasterBo.getVid());
        // The new record is built on the full base-info type, and the copy then fills it from the
        // source record, so the fields set afterwards override the copied values.
        DynamicObject newPrjOrg = new DynamicObject(prjOrgDt);
        HRDynamicObjectUtils.copy(sourcePrjOrg, newPrjOrg);
        //重新设置
        LocalDateRangeUtils.setEffectRange(newPrjOrg, prjMasterBo.getEffectRange());

        DynamicObject adOrg = new DynamicObject(adOrgDt);
        adOrg.set("id", prjMasterBo.getBelongAdOrgBo());
        newPrjOrg.set("belongadminorg", adOrg);

        DynamicObject rootPrjOrg = new DynamicObject(prjOrgDtOnlyId);
        rootPrjOrg.set("id", prjMasterBo.getRootProjectTeam());
        newPrjOrg.set("rootprojectteam", rootPrjOrg);

        DynamicObject org = new DynamicObject(bosDt);
        org.set("id", prjMasterBo.getOrgId());
        newPrjOrg.set("org", org);

        // Only change services record sourcevid here; other subclasses leave that field as the
        // copy produced it.
        if (this instanceof ProjectGroupChangeService) {
            //变更时记录来源版本
            newPrjOrg.set("sourcevid", sourcePrjOrg.getLong("id"));
        }
        return newPrjOrg;
    }

    /**
     * Unlike createPrjOrgWithPrjMasterBo, the target comes from PRJOrgRepository, and no field is
     * reset after copying.
     */
    DynamicObject copyMasterData(DynamicObject pjt) {
        DynamicObject newDy = PRJOrgRepository.getInstance().genEmptyDy();
        HRDynamicObjectUtils.copy(pjt, newDy);
        return newDy;
    }
}
