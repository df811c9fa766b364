/*
 * Data access for haos_customotsort through one static instance; its single query hands that
 * instance to CustomStructHelper.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义组织团队排序数据访问
 */
public class CustomOrgTeamSortRepository extends HRBaseServiceHelper {
    private static final CustomOrgTeamSortRepository REPOSITORY = new CustomOrgTeamSortRepository("haos_customotsort");

    public CustomOrgTeamSortRepository(String entityName) {
        super(entityName);
    }

    public static CustomOrgTeamSortRepository getRepository() {
        return CustomOrgTeamSortRepository.REPOSITORY;
    }

    /**
     * 根据组织团队BOId查询当前排序，未指定查询字段时加载所有字段
     */
    public DynamicObject[] queryCurDyByOrgTeamBoIds(List<Long> orgTeamBoIds, String selectProperties) {
        // Always passes the shared REPOSITORY rather than this, so the query runs against
        // haos_customotsort whatever name an instance was built with.
        return CustomStructHelper.queryCurDyByOrgTeamBoIds(REPOSITORY, orgTeamBoIds, selectProperties);
    }
}
