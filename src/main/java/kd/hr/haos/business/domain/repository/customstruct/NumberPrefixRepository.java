/*
 * Resolves number prefixes from the entity hbss_numberprefix by id, either one at a time or as a
 * map for a list of ids, through one shared instance.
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

public class NumberPrefixRepository extends HRBaseServiceHelper {
    private static final NumberPrefixRepository REPOSITORY = new NumberPrefixRepository("hbss_numberprefix");

    public NumberPrefixRepository(String entityName) {
        super(entityName);
    }

    public static NumberPrefixRepository getRepository() {
        return NumberPrefixRepository.REPOSITORY;
    }

    public String getNumberPrefixById(Long id) {
        DynamicObject dy = REPOSITORY.queryOne("numberprefix", new QFilter[]{new QFilter("id", "=", id)});
        // Returns null when no record matches the id.
        if (HRObjectUtils.isEmpty(dy)) {
            return null;
        }
        return dy.getString("numberprefix");
    }

    public Map<Long, String> getNumberPrefixByIds(List<Long> ids) {
        DynamicObject[] dys = REPOSITORY.query("numberprefix", new QFilter[]{new QFilter("id", "in", ids)});
        if (dys.length == 0) {
            return Collections.emptyMap();
        }
        // Unlike getNumberPrefixById, prefixes in this map are upper-cased. For example, "hr" is
        // returned as "HR".
        return Arrays.stream(dys).collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                dy -> dy.getString("numberprefix").toUpperCase()
        ));
    }
}
