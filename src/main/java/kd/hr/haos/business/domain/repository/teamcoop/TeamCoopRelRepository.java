/*
 * Reads rows of the organization–team cooperation relation entity "haos_orgteamcooprel" through
 * one helper created in the constructor. The methods combine an org, id or relation-type condition
 * with some mix of enable, current-version, valid-history and init-finished filters. The version
 * filters come from QFilterHelper and FilterCommonUtils. Some methods load full objects, and
 * others return raw selected fields. The single-row lookups search by source org and date, for the
 * relation type written as 1010L.
 */
package kd.hr.haos.business.domain.repository.teamcoop;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.util.FilterCommonUtils;
import kd.hr.haos.common.constants.TeamCoopRelConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

//组织和团队协作关系数据访问层
public class TeamCoopRelRepository {
    /**
     * Every method uses this helper, which is bound to the cooperation relation entity.
     */
    private HRBaseServiceHelper orgTeamCoopHelper;

    /**
     * 单例，持有类的静态成员属性
     */
    private static class TeamCoopRelInstance {
        /**
         * The holder is initialized on the first getInstance call, which gives one lazily created
         * shared instance. The public constructor can still make others.
         */
        private static TeamCoopRelRepository INSTANCE = new TeamCoopRelRepository();
    }

    /**
     * 获取单例对象
     */
    public static TeamCoopRelRepository getInstance() {
        return TeamCoopRelInstance.INSTANCE;
    }

    /**
     * 无参构造器
     * 初始化serviceHelper
     */
    public TeamCoopRelRepository() {
        orgTeamCoopHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
    }

    public DynamicObject[] getProTeamCoopRelInfoBySourceOrgId(List<Long> sourceOrgIdLis, String selectFields, Boolean isCurVersion, List<String> dataStatusList, String initStatus){
        // A null or empty org list returns an empty array without running a query.
        if (ObjectUtils.isEmpty(sourceOrgIdLis)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("org", "in", sourceOrgIdLis);
        // Adds the version, status and init conditions to the same filter according to the three
        // parameters.
        FilterCommonUtils.andCommonFilterByParam(isCurVersion,dataStatusList,initStatus,filter);
        if (StringUtils.isEmpty(selectFields)) {
            // When the caller gives no field list, a default set is used that includes the
            // validity dates, status and version fields.
            selectFields = "id,bo,org,coopreltype,cooporgteam,bsed,bsled,datastatus,iscurrentversion,sourcevid";
        }
        QFilter[] filters = new QFilter[] { filter };
        return orgTeamCoopHelper.queryOriginalArray(selectFields, filters);
    }

    public DynamicObject[] loadAdCoopRel(Set<Long> orgIdSet){
        QFilter filter = new QFilter("org", "in", orgIdSet);
        filter.and("coopreltype", "=", 1010L);//行政隶属
        filter.and("iscurrentversion", "=", "1");//当前版本
        filter.and("datastatus", "=", "1");//使用中
        filter.and("enable", "=", "1");//启用
        return orgTeamCoopHelper.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * Only the org and relation type are matched, so rows of every version, status and enable
     * state are loaded.
     */
    public DynamicObject[] loadAdCoopRelAllDataByOtBo(Set<Long> orgIdSet){
        QFilter filter = new QFilter("org", "in", orgIdSet);
        filter.and("coopreltype", "=", 1010L);//行政隶属
        return orgTeamCoopHelper.loadDynamicObjectArray(filter.toArray());
    }

    public DynamicObject[] queryOriginalArrayAllOneTypeRelByBsed(String selectFields, Set<Long> relTypeIdSet, Date bsed) {
        QFilter relTypeFilter = new QFilter("coopreltype.id", "in", relTypeIdSet);
        QFilter enabledFilter = new QFilter("enable", "=", "1");
        // The history-version filter is built from bsed, so the rows returned depend on the given
        // date.
        return orgTeamCoopHelper.queryOriginalArray(selectFields, new QFilter[] { relTypeFilter, enabledFilter, QFilterHelper.createValidHisVersionFilter(bsed) });
    }

    public DynamicObject[] queryOriginalArray4EnabledCurrentVersionByOt(String selectFields, Set<Long> otBoSet) {
        QFilter orgFilter = new QFilter("org", "in", otBoSet);
        QFilter enabledFilter = new QFilter("enable", "=", "1");
        return orgTeamCoopHelper.queryOriginalArray(selectFields,
            new QFilter[] { orgFilter, enabledFilter, QFilterHelper.createHisCurrentDataFilter(), QFilterHelper.createInitFinishedFilter() });
    }

    public DynamicObject[] queryOriginalArray4EnabledCurrentVersionWithoutAdByOt(String selectFields, Set<Long> otBoSet) {
        QFilter orgFilter = new QFilter("org", "in", otBoSet);
        QFilter enabledFilter = new QFilter("enable", "=", "1");
        // Excludes rows whose relation type equals AFFILIATION_ID. The remaining conditions match
        // queryOriginalArray4EnabledCurrentVersionByOt.
        QFilter notEqualsAdRelFilter = new QFilter("coopreltype", "!=",
            TeamCoopRelConstants.AFFILIATION_ID);
        return orgTeamCoopHelper.queryOriginalArray(selectFields,
            new QFilter[] { orgFilter, enabledFilter, notEqualsAdRelFilter, QFilterHelper.createHisCurrentDataFilter(), QFilterHelper.createInitFinishedFilter() });
    }

    public DynamicObject[] queryOriginalArray4CurrentVersionOnlyAdByOt(String selectFields, Set<Long> otBoSet) {
        QFilter orgFilter = new QFilter("org", "in", otBoSet);
        // Keeps only AFFILIATION_ID rows. Unlike the two methods above, there is no enable
        // condition.
        QFilter notEqualsAdRelFilter = new QFilter("coopreltype", "=",
            TeamCoopRelConstants.AFFILIATION_ID);
        return orgTeamCoopHelper.queryOriginalArray(selectFields, new QFilter[] { orgFilter, notEqualsAdRelFilter, QFilterHelper.createHisCurrentDataFilter(), QFilterHelper.createInitFinishedFilter() });
    }

    public DynamicObject[] queryOriginalArrayById(String selectFields, Set<Long> idSet) {
        QFilter idFilter = new QFilter("id", "in", idSet);
        return orgTeamCoopHelper.queryOriginalArray(selectFields, new QFilter[] { idFilter });
    }

    public DynamicObject getAffiliationCoopRelBySourceOrg(Long sourceOrgId,Date date){
        QFilter qFilter = new QFilter("org", "=", sourceOrgId);
        qFilter.and("coopreltype","=",1010L);
        // Both bounds are inclusive. A relation valid from Jan 1 to Jun 30 matches a date of Jun
        // 30 itself.
        qFilter.and("bsed","<=",date).and("bsled",">=",date);
        qFilter.and(QFilterHelper.createValidHisVersionFilter()).and(QFilterHelper.createInitFinishedFilter());
        // loadDynamicObject returns a single object for the org on that date.
        return orgTeamCoopHelper.loadDynamicObject(qFilter);
    }

    /**
     * 查询是否存在未来行政隶属生效的
     */
    public DynamicObject queryAffiliationCoopRel(Long sourceOrgId, Date endDate) {
        QFilter qFilter = new QFilter("org", "=", sourceOrgId);
        qFilter.and("coopreltype", "=", 1010L);
        // The start must be strictly after endDate. Because of the ascending bsed order,
        // queryOriginalOne returns the earliest future relation.
        qFilter.and("bsed", ">", endDate);
        qFilter.and(QFilterHelper.createValidHisVersionFilter()).and(QFilterHelper.createInitFinishedFilter());
        return this.orgTeamCoopHelper.queryOriginalOne("bsed,bsled,cooporgteam", qFilter.toArray(),"bsed asc");
    }

    public DynamicObject[] queryAffiliationAllDataByOt(String selectFields, Set<Long> sourceOrgSet) {
        QFilter qFilter = new QFilter("org", "in", sourceOrgSet);
        // Only the org set is matched. There is no relation-type, version or enable condition, so
        // every row for those orgs is returned.
        return orgTeamCoopHelper.query(selectFields, qFilter.toArray());
    }
}
