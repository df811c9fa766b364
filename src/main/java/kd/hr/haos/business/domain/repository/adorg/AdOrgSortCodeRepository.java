/*
 * Reads admin-org sort-code version rows through the inherited serviceHelper, whose repository is
 * built with the ADMIN_SORT_KEY dyn key. Rows are tied to orgs through the adminorg field rather
 * than boid. Each query pairs the caller's org set with QFilterHelper version, init or date
 * filters. Callers reach it through the lazily built singleton.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;

/**
 * 行政组织排序码数据仓储
 *
 */
public class AdOrgSortCodeRepository extends HAOSBaseRepository {
    private AdOrgSortCodeRepository() {
        super(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());
    }

    private static class Instance {
        private static AdOrgSortCodeRepository INSTANCE = new AdOrgSortCodeRepository();
    }

    public static AdOrgSortCodeRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 查询行政组织Bo及不同的时间维度
     *
     * @return 查询行政组织Bo及不同的时间维度
     */
    public DynamicObject[] queryAllHisOriginalArrayByOrgId(String selectFields) {
        // There is no org condition, so every matching sort-code version of all orgs is read.
        return serviceHelper.queryOriginalArray(selectFields,
                new QFilter[]{QFilterHelper.createValidHisVersionFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 根据业务组织ID和日期，查询所有生效版排序码信息集合
     *
     * @param boIdSet   业务组织id集合
     * @param startDate 起始日期
     * @param endDate   结束日期
     * @return 生效版排序码信息集合
     */
    public DynamicObjectCollection querySortCodeColByBoDate(Set<Long> boIdSet, Date startDate, Date endDate) {
        // The org key sits in adminorg, not boid. An org whose sort code changed inside the
        // startDate..endDate window yields one row for each overlapping version.
        QFilter qFilter = new QFilter("adminorg", QCP.in, boIdSet);
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate, endDate));

        return serviceHelper.queryOriginalCollection("id,sortcode,adminorg.id,bsed,bsled", qFilter.toArray());
    }

    @Override
    @SuppressWarnings("checkstyle:MagicNumber")
    public DynamicObject[] queryPerformanceUpdateFields(Collection<Long> adminOrgIds) {
        QFilter orgFilter = new QFilter("adminorg", QCP.in, adminOrgIds);
        // The alias "adminorg as adminorg.id" reads the referenced id under the plain name
        // adminorg. This override uses createValidHisCurrentDataFilter and adds no init-finished
        // filter.
        return serviceHelper.queryOriginalArray("adminorg as adminorg.id, sortcode",
                new QFilter[]{orgFilter, QFilterHelper.createValidHisCurrentDataFilter()});
    }
}
