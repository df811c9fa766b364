package kd.hr.haos.business.util;

import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * Common conditions of history-model queries.
 */
public class FilterCommonUtils {

    private FilterCommonUtils() {
    }

    /**
     * ANDs onto the given filter, in place, the conditions that are given: current version, data statuses
     * and init status. A null (or empty) parameter adds no condition.
     */
    public static QFilter andCommonFilterByParam(Boolean isCurVersion, List<String> dataStatusList, String initStatus,
                                                 QFilter filter) {
        // False adds iscurrentversion = 0; only null leaves the version open.
        if (isCurVersion != null) {
            filter.and("iscurrentversion", "=", isCurVersion ? "1" : "0");
        }
        if (!ObjectUtils.isEmpty(dataStatusList)) {
            filter.and("datastatus", "in", dataStatusList);
        }
        if (StringUtils.isNotEmpty(initStatus)) {
            filter.and("initstatus", "=", initStatus);
        }
        // The same instance, now mutated, is returned; filter must not be null.
        return filter;
    }
}
