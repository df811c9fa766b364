/*
 * Queries project teams in haos_projteambaseinfo through the inherited serviceHelper, with one
 * instance from a holder class. Queries by belonging admin org combine a history version filter
 * with the initialization-finished filter. Queries by id or boid build a filter list through
 * addOptionalFilters, which leaves out each condition whose argument is null or empty.
 */
package kd.hr.haos.business.domain.repository.prjorg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;

/**
 * 项目团队（haos_projteambaseinfo）查询
 */
public class PRJOrgRepository extends HAOSBaseRepository {

    private PRJOrgRepository() {
        super("haos_projteambaseinfo");
    }

    private static class Instance {
        private static PRJOrgRepository INSTANCE = new PRJOrgRepository();
    }

    public static PRJOrgRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 同一所属行政组织下、某日生效的根项目团队（上级组织为行政组织，分类1010）
     */
    public DynamicObject[] queryRootProjectTeamWithSameAdOrg(String fields, long adOrgId, Date date) {
        QFilter filter = new QFilter("belongadminorg", "=", adOrgId);
        // The added condition on the parent's classification value 1010 is what separates root
        // teams from the other teams of the same admin org.
        filter.and("parentorg.otclassify", "=", 1010L);
        // Versions valid at the single given date whose initialization has finished.
        return serviceHelper.queryOriginalArray(fields, new QFilter[]{filter,
                QFilterHelper.createValidHisVersionFilterByOnePoint(date), QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 同一所属行政组织下、某日生效的项目团队
     */
    public DynamicObject[] queryProjectTeamWithSameAdOrg(String fields, long adOrgId, Date date) {
        QFilter filter = new QFilter("belongadminorg", "=", adOrgId);
        return serviceHelper.queryOriginalArray(fields, new QFilter[]{filter,
                QFilterHelper.createValidHisVersionFilterByOnePoint(date), QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 所属行政组织下，失效日期不早于minDate的项目团队历史版本
     */
    public DynamicObject[] queryProjectTeamWithSameAdOrg(String fields, Set<Long> adOrgIds, Date minDate) {
        QFilter filter = new QFilter("belongadminorg", "in", adOrgIds);
        // Takes a set of orgs and uses the minDate overload of the valid-version filter, so it
        // returns history versions rather than a single point in time.
        return serviceHelper.queryOriginalArray(fields, new QFilter[]{filter,
                QFilterHelper.createValidHisVersionFilter(minDate), QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 按版本id查询项目团队，其余条件为空时不过滤
     *
     * @param effectDate       生效日期
     * @param isCurrentVersion 是否当前版本
     * @param initStatus       初始化状态
     */
    public DynamicObject[] getProTeamInfo(String fields, List<Long> ids, Date effectDate, Boolean isCurrentVersion,
                                          String initStatus) {
        List<QFilter> filters = new ArrayList<>();
        // The id filter is always present; the other conditions are optional.
        filters.add(new QFilter("id", "in", ids));
        addOptionalFilters(filters, effectDate, isCurrentVersion, initStatus);
        return serviceHelper.query(fields, filters.toArray(new QFilter[0]));
    }

    /**
     * 按boid查询项目团队版本，isCurrentVersion为false时返回历史版本
     */
    public DynamicObject[] getProTeamInfoByBoIdSet(String fields, Set<Long> boIds, boolean isCurrentVersion,
                                                   Date effectDate, String initStatus, String orderBy) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("boid", "in", boIds));
        addOptionalFilters(filters, effectDate, isCurrentVersion, initStatus);
        // orderBy is passed straight to the query.
        return serviceHelper.query(fields, filters.toArray(new QFilter[0]), orderBy);
    }

    private void addOptionalFilters(List<QFilter> filters, Date effectDate, Boolean isCurrentVersion,
                                    String initStatus) {
        if (effectDate != null) {
            // Both base-class date filters are added for the same date.
            filters.add(bsedFilter(effectDate));
            filters.add(blsedFilter(effectDate));
        }
        if (isCurrentVersion != null) {
            // A null Boolean adds neither version filter; getProTeamInfoByBoIdSet passes a
            // primitive, so it always restricts to current or to history versions.
            filters.add(isCurrentVersion ? currentVersionFilter() : hisVersionFilter());
        }
        // A null or empty status adds no status filter.
        if (!StringUtils.isEmpty(initStatus)) {
            filters.add(new QFilter("initstatus", "=", initStatus));
        }
    }

    /**
     * 当前版本中使用了这些编码的项目团队
     */
    public DynamicObject[] queryOriginalByNumberAndCurrentVersion(String fields, Set<String> numbers) {
        QFilter filter = new QFilter("number", "in", numbers);
        // Only current versions whose number is in the set.
        return serviceHelper.queryOriginalArray(fields, new QFilter[]{filter, currentVersionFilter()});
    }
}
