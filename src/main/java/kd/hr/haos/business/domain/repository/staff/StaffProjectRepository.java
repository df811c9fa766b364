/*
 * Reads the special rule codes kept in the entryentity rows of haos_staffproject records, using
 * the serviceHelper that the base repository builds from the key passed in the constructor. One
 * method flattens the rules of a single project into a list; the other groups them by project id
 * in a map.
 */
package kd.hr.haos.business.domain.repository.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

import org.apache.commons.collections.CollectionUtils;

/**
 * 人力编制-方案 数据层
 **/
public class StaffProjectRepository extends HAOSBaseRepository {

    public StaffProjectRepository() {
        super("haos_staffproject");
    }

    private static class StaffProjectInstance {
        private static StaffProjectRepository INSTANCE = new StaffProjectRepository();
    }

    public static StaffProjectRepository getInstance() {
        return StaffProjectInstance.INSTANCE;
    }

    /**
     * 根据ID查询允许特殊规则
     *
     * @param staffProjectId 方案ID
     * @return 特殊规则编码列表
     **/
    public List<String> getSpecialRuleList(final Long staffProjectId) {
        DynamicObject[] dys =
            this.serviceHelper.query("entryentity.rule", new QFilter("id", QCP.equals, staffProjectId).toArray());
        // A null result becomes an empty, modifiable list, so callers never receive null.
        if (Objects.isNull(dys)) {
            return Lists.newArrayList();
        }
        // Flattens the entry rows of every returned record into one list of rule codes in entry
        // order; duplicate codes are kept.
        return Stream.of(dys).map(it -> it.getDynamicObjectCollection("entryentity")).flatMap(Collection::stream)
            .map(it -> it.getString("rule")).collect(Collectors.toList());
    }

    /**
     * 根据ID查询允许特殊规则
     *
     * @param staffProjectIdList 方案ID列表
     * @return ID->特殊规则编码列表
     **/
    public Map<Long, List<String>> getSpecialRuleListByIdList(final List<Long> staffProjectIdList) {
        final Map<Long, List<String>> map = Maps.newHashMap();
        final DynamicObject[] dys = this.serviceHelper.query("entryentity.rule",
            new QFilter("id", QCP.in, staffProjectIdList).toArray());
        for (final DynamicObject dy : dys) {
            final DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            // Projects whose entry collection is empty or null get no key, so map.get returns null
            // for them rather than an empty list.
            if (CollectionUtils.isNotEmpty(entry)) {
                map.put(dy.getLong("id"), entry.stream().map(it -> it.getString("rule")).collect(Collectors.toList()));
            }
        }
        return map;
    }
}
