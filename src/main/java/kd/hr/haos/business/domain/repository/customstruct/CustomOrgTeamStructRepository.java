/*
 * Looks up custom org-team structure records of the entity haos_customotstruct and turns them into
 * result arrays, collections, id sets, maps keyed by org team id, or a reusable filter for
 * org-team tree queries. Most methods start from the current-history-version filter from
 * QFilterHelper, add conditions on org team, structure project, root flag, enable status or init
 * state, and run the query on the shared REPOSITORY instance. Where a selection string is
 * accepted, an empty one means whole objects are loaded.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class CustomOrgTeamStructRepository extends HRBaseServiceHelper {
    /**
     * Single shared instance. The instance methods query through this field rather than through
     * this, so they always read haos_customotstruct, even on an instance built with another entity
     * name.
     */
    private static final CustomOrgTeamStructRepository REPOSITORY = new CustomOrgTeamStructRepository("haos_customotstruct");

    public CustomOrgTeamStructRepository(String entityName) {
        super(entityName);
    }

    public static CustomOrgTeamStructRepository getRepository() {
        return CustomOrgTeamStructRepository.REPOSITORY;
    }

    /**
     * 根据自建部门的管理BOId查询当前部门结构
     * 未指定查询字段时加载所有字段
     */
    public DynamicObject[] queryCurDyByOrgTeamBoIds(List<Long> orgTeamBoIds, String selectProperties) {
        // An empty or null id list returns an empty array at once, without a database round trip.
        if (CollectionUtils.isEmpty(orgTeamBoIds)) {
            return new DynamicObject[0];
        } else {
            QFilter hisCurrentDataFilter = QFilterHelper.createHisCurrentDataFilter();
            QFilter orgTeamBoIdFilter = new QFilter("orgteam", "in", orgTeamBoIds);
            QFilter[] filters = new QFilter[]{hisCurrentDataFilter, orgTeamBoIdFilter};
            // Full objects are loaded when no fields are named; otherwise only the listed
            // properties are queried.
            return HRStringUtils.isEmpty(selectProperties)?REPOSITORY.loadDynamicObjectArray(filters):REPOSITORY.query(selectProperties, filters);
        }
    }

    /**
     * 根据结构项目id构建组织树过滤列表
     * @param structProjectId 结构项目id
     */
    public QFilter getOrgTeamTreeFilterByProjectStructId(Long structProjectId) {
        QFilter filter = QFilterHelper.createHisCurrentDataFilter();
        // This lookup has no current-version condition, so org teams from any history version of
        // the project's structure rows are collected.
        DynamicObject[] customOrgTeamStructArray = CustomOrgTeamStructRepository.getRepository().query(
                "orgteam.id",
                new QFilter[]{
                        new QFilter("structproject", "=", structProjectId),
                }
        );
        // With no rows, the filter keeps only the current-data condition and does not restrict
        // ids. For example, rows with org team ids 5, 7 and 5 become the set {5, 7}, and the
        // filter adds id in {5, 7}.
        if (customOrgTeamStructArray.length > 0) {
            Set<Long> orgTeamIds = Arrays.stream(customOrgTeamStructArray)
                    .map(customOrgTeamStruct -> customOrgTeamStruct.getLong("orgteam.id"))
                    .collect(Collectors.toSet());
            filter.and(new QFilter("id", "in", orgTeamIds));
        }
        return filter;
    }

    public boolean isRoot(long orgTeamId) {
        QFilter filter = QFilterHelper.createHisCurrentDataFilter();
        filter.and(new QFilter("orgteam", "=", orgTeamId));
        // The root flag is compared as the string "1".
        filter.and(new QFilter("isroot", "=", "1"));
        return REPOSITORY.isExists(filter.toArray());
    }

    /**
     * 从部门传入id集合中过滤出根部门id集合
     *
     * @param orgTeamIds 自建部门id集合
     * @return 根部门id集合
     */
    public Set<Long> filterRootOrgTeamIds(List<Long> orgTeamIds) {
        if (CollectionUtils.isEmpty(orgTeamIds)) {
            return Collections.emptySet();
        }
        QFilter filter = QFilterHelper.createHisCurrentDataFilter();
        filter.and(new QFilter("orgteam", "in", orgTeamIds));
        filter.and(new QFilter("isroot", "=", "1"));
        DynamicObject[] rootOrgTeams = REPOSITORY.query("orgteam.id", filter.toArray());
        // Returns the subset of the given ids whose current structure row is marked root. Ids
        // repeated in the input appear once.
        if (rootOrgTeams.length == 0) {
            return Collections.emptySet();
        }

        return Arrays.stream(rootOrgTeams)
                .map(dy -> dy.getLong("orgteam.id"))
                .collect(Collectors.toSet());
    }

    /**
     * 根据结构项目id查询有效的自建部门的记录
     *
     * @param structProjectId id
     * @param permQFilter     权限过滤器
     * @param otherQFilter    其他附加过滤器
     * @return 与入参相匹配的结果集
     */
    public DynamicObjectCollection queryValidColByStructProject(String selectFields, Long structProjectId,
                                                                QFilter permQFilter, QFilter otherQFilter,
                                                                String orderBys) {
        QFilter filter = new QFilter("structproject", "=", structProjectId);
        filter.and(QFilterHelper.createInitFinishedFilter());
        filter.and(QFilterHelper.createValidHisCurrentDataFilter());
        QFilter[] qFilters;
        // Without an extra filter, only rows whose enable value is "10" or "1" are returned. A
        // supplied otherQFilter replaces that condition rather than adding to it.
        if (otherQFilter == null) {
            filter.and("enable", "in", Arrays.asList("10", "1"));
        } else {
            filter.and(otherQFilter);
        }
        // The permission filter stays a separate array element, so it is applied alongside the
        // combined filter.
        if (permQFilter == null) {
            qFilters = filter.toArray();
        } else {
            qFilters = new QFilter[]{filter, permQFilter};
        }
        return HRStringUtils.isEmpty(selectFields)
                ? REPOSITORY.queryOriginalCollection(selectFields, qFilters)
                : REPOSITORY.queryOriginalCollection(selectFields, qFilters, orderBys);
    }

    /**
     * @param selectProperties 查询字段
     * @param orgIds           组织id
     * @param structProjectId  结构项目id
     * @return 与入参相匹配的结果集
     */
    public DynamicObjectCollection queryColByOrgAndStructProject(String selectProperties, Set<Long> orgIds,
                                                                 Long structProjectId) {
        QFilter filter = new QFilter("orgteam", "in", orgIds);
        filter.and("structproject", "=", structProjectId);
        return REPOSITORY.queryOriginalCollection(selectProperties, new QFilter[]{filter, QFilterHelper.createInitFinishedFilter(), QFilterHelper.createValidHisCurrentDataFilter()});
    }

    /**
     * 根据自建部门id查询相应id的自建部门结构信息，不用管结构项目。
     */
    public Map<Long, DynamicObject> queryByOrgTeamIds(String selectProperties, List<Long> orgTeamIds) {
        QFilter filter = new QFilter("orgteam", "in", orgTeamIds);
        // Only the current-version flag is applied here, so rows from every structure project are
        // matched.
        QFilter[] filters = new QFilter[]{filter, new QFilter("iscurrentversion", "=", '1')};
        DynamicObject[] orgTeamStructArrays = HRStringUtils.isEmpty(selectProperties)
                ? REPOSITORY.loadDynamicObjectArray(filters)
                : REPOSITORY.query(selectProperties, filters);
        if (orgTeamStructArrays.length == 0) {
            return Collections.emptyMap();
        }
        // Keys come from orgteam.id. If one org team has several matching rows, the first row
        // encountered is kept.
        return Arrays.stream(orgTeamStructArrays)
                .collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"),
                        dy -> dy,
                        (v1, v2) -> v1));
    }

    public DynamicObject getRootOrgTeamStruct(String selectProperties, long structProjectId) {
        QFilter filter = QFilterHelper.createHisCurrentDataFilter();
        filter.and(new QFilter("structproject", "=", structProjectId));
        filter.and(new QFilter("isroot", "=", "1"));
        QFilter[] filters = filter.toArray();
        // Expects a single root per project and returns one record, either fully loaded or with
        // only the named properties.
        return HRStringUtils.isEmpty(selectProperties)
                ? REPOSITORY.loadDynamicObject(filters)
                : REPOSITORY.queryOne(selectProperties, filters);
    }
}
