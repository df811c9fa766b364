/*
 * Supports moving a structure under a new parent. One method filters the current versions of a
 * structure and its whole subtree by long number. The other rebuilds a long number under the new
 * parent, with segments joined by '!'.
 */
package kd.hr.haos.business.service.adminorg.struct;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;

/**
 * 上级变更时的结构长编码处理
 */
public class AdminOrgChgStructService {

    private static final AdminOrgChgStructService INSTANCE = new AdminOrgChgStructService();

    public static AdminOrgChgStructService getInstance() {
        return INSTANCE;
    }

    /**
     * 长编码为 structLongNumber 的结构及其全部下级的当前版本
     */
    public QFilter getLikeQFilterByStructLongNumber(String structLongNumber) {
        // The "!%" suffix matches only descendants: for "A!B" it finds "A!B!C" but not "A!BC",
        // whose number merely starts the same way.
        QFilter filter = new QFilter("structlongnumber", "=", structLongNumber)
            .or(new QFilter("structlongnumber", "like", structLongNumber + "!%"));
        return filter.and(QFilterHelper.createHisCurrentDataFilter());
    }

    /**
     * 挂到新上级下的长编码：新上级长编码 + "!" + 自身结构编码(原长编码的最后一段)
     */
    public String getStructLongNumber(String oldStructLongNumber, String newParentStructLongNumber) {
        // Example: old "A!B!C" under new parent "X!Y" gives "X!Y!C". A number without '!' is kept
        // whole, because lastIndexOf returns -1 and the substring starts at 0.
        String structNumber = oldStructLongNumber.substring(oldStructLongNumber.lastIndexOf('!') + 1);
        return newParentStructLongNumber + "!" + structNumber;
    }
}
