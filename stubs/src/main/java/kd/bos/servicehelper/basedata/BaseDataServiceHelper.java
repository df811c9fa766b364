// Stand-in of the platform's base data service: the use range of base data by org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /**
     * Rows of the base data entity that the org may use: rows created by that org, and rows with no creating org
     * (shared by every org).
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }
}
