/*
 * Data access for haos_cusadminorgteam, extending HRBaseServiceHelper directly and reached through
 * one static instance. Each query returns an empty result without touching the database when its
 * id or number collection is null or empty.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 自定义组织团队数据访问
 */
public class CustomOrgTeamRepository extends HRBaseServiceHelper {
    /**
     * Created eagerly; the constructor stays public, so other entity names can still be used.
     */
    private static final CustomOrgTeamRepository REPOSITORY = new CustomOrgTeamRepository("haos_cusadminorgteam");

    public CustomOrgTeamRepository(String entityName) {
        super(entityName);
    }

    public static CustomOrgTeamRepository getRepository() {
        return CustomOrgTeamRepository.REPOSITORY;
    }

    /**
     * 根据id查询，按id分组
     */
    public Map<Long, DynamicObject> queryByIds(List<Long> ids, String selectProperties) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        DynamicObject[] dys = query(selectProperties, new QFilter[] {new QFilter("id", "in", ids)});
        // On a duplicate id, the first row is kept.
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (d1, d2) -> d1));
    }

    /**
     * 查询长编码右模糊匹配的当前版本数据，未指定查询字段时加载所有字段
     */
    public DynamicObject[] queryCurByRightLikeStructLongNumber(List<String> structLongNumbers, String selectProperties) {
        if (CollectionUtils.isEmpty(structLongNumbers)) {
            return new DynamicObject[0];
        }
        // The OR chain starts from null, so ["A", "B"] gives "A%" or "B%": rows at or below either
        // long number.
        QFilter likeFilter = null;
        for (String structLongNumber : structLongNumbers) {
            QFilter filter = new QFilter("structlongnumber", "like", structLongNumber + "%");
            likeFilter = likeFilter == null ? filter : likeFilter.or(filter);
        }
        QFilter[] filters = new QFilter[] {QFilterHelper.createHisCurrentDataFilter(), likeFilter};
        // An empty property list loads full objects instead of the selected fields.
        return HRStringUtils.isEmpty(selectProperties) ? loadDynamicObjectArray(filters) : query(selectProperties, filters);
    }

    /**
     * 每个业务ID最近的一个历史版本
     */
    public DynamicObject[] queryRecentHisVersion(Set<Long> boIds) {
        if (CollectionUtils.isEmpty(boIds)) {
            return new DynamicObject[0];
        }
        DynamicObject[] hisDys = loadDynamicObjectArray(new QFilter[] {new QFilter("boid", "in", boIds),
            QFilterHelper.createValidHisVersionFilter()});
        // For each boid, the merge keeps the version with the later bsed; on equal bsed the one
        // met first stays. The array follows the map's order, not the input order.
        return Arrays.stream(hisDys)
            .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy,
                (d1, d2) -> Comparator.comparing((DynamicObject dy) -> dy.getDate("bsed")).compare(d1, d2) >= 0 ? d1 : d2))
            .values().toArray(new DynamicObject[0]);
    }
}
