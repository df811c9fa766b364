/*
 * Static factories for QFilter conditions on enable, init status, version and data status, and
 * effective date fields. It also has helpers to merge filter lists and arrays, copy a filter with
 * converted field names, and test for date range overlap. Each factory call returns a new filter,
 * so callers can chain and/or onto it without affecting other callers.
 */
package kd.hr.haos.business.domain.repository;

import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class QFilterHelper {

    public static QFilter createInitFinishedFilter() {
        return new QFilter("initstatus", "=", "2");
    }

    public static QFilter createEnabledFilter() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * Matches enable "10", which is distinct from the "1" used by createEnabledFilter.
     */
    public static QFilter createEnablingFilter() {
        return new QFilter("enable", "=", "10");
    }

    /**
     * This condition on the literal "1" is never true, so it matches no rows; the next method is
     * its always-true counterpart.
     */
    public static QFilter create1NotEquals1Filter() {
        return new QFilter("1", "!=", 1);
    }

    public static QFilter create1Equals1Filter() {
        return new QFilter("1", "=", 1);
    }

    /**
     * Here datastatus is compared with the char '1', while the next method uses the enum's
     * effecting status.
     */
    public static QFilter createHisCurrentDataFilter() {
        return new QFilter("iscurrentversion", "=", Character.valueOf('1'))
                .and("datastatus", "=", Character.valueOf('1'));
    }

    public static QFilter createValidHisCurrentDataFilter() {
        return new QFilter("iscurrentversion", "=", Character.valueOf('1'))
                .and("datastatus", "in", EnumHisDataVersionStatus.EFFECTING.getStatus());
    }

    public static QFilter createEffectingDataFilter() {
        return new QFilter("datastatus", "in", EnumHisDataVersionStatus.EFFECTING.getStatus());
    }

    public static QFilter createCurrentVersionDataFilter() {
        return new QFilter("iscurrentversion", "=", Character.valueOf('1'));
    }

    /**
     * Selects historical versions whose bsled falls on or after bsed. Unlike the one-point
     * variant, the date is not truncated.
     */
    public static QFilter createValidHisVersionFilter(Date bsed) {
        return createValidHisVersionFilter().and(new QFilter("bsled", ">=", bsed));
    }

    /**
     * Selects historical versions whose range contains the truncated day, from both sides.
     */
    public static QFilter createValidHisVersionFilterByOnePoint(Date bsed) {
        Date date = HRDateTimeUtils.truncateDate(bsed);
        return createValidHisVersionFilter()
                .and(new QFilter("bsed", "<=", date))
                .and(new QFilter("bsled", ">=", date));
    }

    public static QFilter createValidHisVersionFilter() {
        return new QFilter("iscurrentversion", "=", Character.valueOf('0')).and(
                new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.EFFECTING.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus()}));
    }

    public static QFilter createEffectingHisVersionFilter() {
        return new QFilter("iscurrentversion", "=", Character.valueOf('0')).and(
                new QFilter("datastatus", "=", (EnumHisDataVersionStatus.EFFECTING.getStatus())));
    }


    /**
     * 合并过滤条件列表与数组
     *
     * @param qFilterList 过滤条件列表
     * @param qFilters 追加的过滤条件
     * @return 合并后的数组
     */
    public static QFilter[] convert2Array(List<QFilter> qFilterList, QFilter... qFilters) {
        // A null list is treated as absent. For example, a list of two filters plus one vararg
        // gives three, with the list's filters first.
        return convert2Array(convert2Array(qFilterList), qFilters);
    }

    /**
     * Null in gives null out, so the caller of the merge can see that no list was supplied.
     */
    public static QFilter[] convert2Array(List<QFilter> qFilterList) {
        if (qFilterList == null) {
            return null;
        }
        return qFilterList.toArray(new QFilter[0]);
    }


    /**
     * The result is null only when both inputs are null. When just one is null, the other array
     * itself is returned, not a copy.
     */
    public static QFilter[] convert2Array(QFilter[] qFilters1, QFilter[] qFilters2) {
        if (qFilters2 == null && qFilters1 == null) {
            return null;
        }
        if (qFilters1 == null) {
            return qFilters2;
        }
        if (qFilters2 == null) {
            return qFilters1;
        }
        // For example, lengths 2 and 3 give a new array of 5, with the first array at indexes 0–1.
        QFilter[] resultQFilters = new QFilter[qFilters1.length + qFilters2.length];
        System.arraycopy(qFilters1, 0, resultQFilters, 0, qFilters1.length);
        System.arraycopy(qFilters2, 0, resultQFilters, qFilters1.length, qFilters2.length);
        return resultQFilters;
    }

    /**
     * 转换过滤器的字段
     * 将filter及其嵌套filter的字段按照 setFieldFunction 的规则进行转换
     *
     * @param qFilter 原过滤器
     * @param setFieldFunction 字段转换规则
     * @return 转换后的过滤器
     */
    public static QFilter createConvertedFieldFilter(QFilter qFilter, Function<String, String> setFieldFunction) {
        // The top-level filter is rebuilt with the converted field, keeping its compare operator
        // and original value.
        QFilter result = new QFilter(setFieldFunction.apply(qFilter.getProperty()),
                qFilter.getCP(),
                qFilter.getOriginValue());
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        nests.forEach(qFilterNest -> {
            QFilter targetFilter = qFilterNest.getFilter();
            // Each nest from getNests(true) is rebuilt the same way and attached with and or or as
            // in the source, in the order returned.
            QFilter newQFilter = new QFilter(setFieldFunction.apply(targetFilter.getProperty()),
                    targetFilter.getCP(),
                    targetFilter.getOriginValue());
            if (qFilterNest.isAnd()) {
                result.and(newQFilter);
            } else {
                result.or(newQFilter);
            }
        });
        return result;
    }
    /**
     * 构建时间区间重叠filter
     *
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 重叠过滤器
     */
    public static QFilter createOverlapsFilter(Date startDate, Date endDate) {
        // Two ranges overlap when the version starts on or before endDate and ends on or after
        // startDate. For example, a version for days 1–10 and a query for days 5–20 overlap,
        // because 1 ≤ 20 and 10 ≥ 5.
        return new QFilter("bsed", "<=", endDate)
                .and("bsled", ">=", startDate);
    }

}
