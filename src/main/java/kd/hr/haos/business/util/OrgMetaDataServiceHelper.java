package kd.hr.haos.business.util;

import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据查询
 */
public class OrgMetaDataServiceHelper {

    private OrgMetaDataServiceHelper() {
    }

    /**
     * 实体元数据是否存在
     */
    public static boolean isMetaDataExist(String entityNumber) {
        // Any exception from the lookup becomes false, so a missing entity gives false whether the
        // lookup returns null or throws.
        try {
            return MetadataServiceHelper.getDataEntityType(entityNumber) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
