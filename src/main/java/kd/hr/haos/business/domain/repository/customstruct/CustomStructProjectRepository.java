/*
 * Reads structure project records of the entity haos_customstructproject through one shared
 * instance. Results come back either keyed by id or as an array selected by id or number. In both
 * cases, an empty selection string loads whole objects.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 结构项目实体仓库类
 */
public class CustomStructProjectRepository extends HRBaseServiceHelper {
    private static final CustomStructProjectRepository REPOSITORY = new CustomStructProjectRepository("haos_customstructproject");
    public CustomStructProjectRepository(String entityName) {
        super(entityName);
    }

    public static CustomStructProjectRepository getRepository() {
        return CustomStructProjectRepository.REPOSITORY;
    }

    public Map<Long, DynamicObject> queryByStructProjectIds(List<Long> ids, String selectProperties) {
        QFilter filter = new QFilter("id", "in", ids);
        QFilter[] filters = filter.toArray();
        DynamicObject[] dys = HRStringUtils.isEmpty(selectProperties)
                ? REPOSITORY.loadDynamicObjectArray(filters)
                : REPOSITORY.query(selectProperties, filters);
        if (dys.length == 0) {
            return Collections.emptyMap();
        }
        // Each record's id becomes its key. An empty result returns an immutable empty map.
        return Arrays.stream(dys).collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                dy -> dy
        ));
    }
    /**
     *  根据结构项目id或者结构项目编号查询结构项目信息
     */
    public DynamicObject[] queryByStructProjectIdORNumber(Long id, String number,String selectProperties) {
        QFilter filter;
        // The id takes precedence. The number is used only when the id is empty according to
        // HRObjectUtils, so passing both never combines them.
        if (!HRObjectUtils.isEmpty(id)) {
            filter = new QFilter("id", "=", id);
        } else {
            filter = new QFilter("number", "=", number);
        }
        QFilter[] filters = filter.toArray();
        return HRStringUtils.isEmpty(selectProperties)
                ? REPOSITORY.loadDynamicObjectArray(filters)
                : REPOSITORY.query(selectProperties, filters);
    }
}
