/*
 * Builds a reference object that holds only an id for a named entity, and writes fixed
 * initialisation values onto a data object.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 数据对象工具
 */
public class HAOSDynamicObjectUtil {

    private HAOSDynamicObjectUtil() {
    }

    /**
     * 只带 id 的实体对象(用作引用)
     */
    public static DynamicObject newDy(String entityName, Long id) {
        // The entity type is looked up by name in metadata, so the name must be a known entity.
        DynamicObject dy = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
        dy.set("id", id);
        return dy;
    }

    /**
     * 设置初始化字段：数据状态已审核、初始化完成、生效中
     */
    public static void setInitFields(DynamicObject dy) {
        // Only these three fields are written; all other fields of the object are left unchanged.
        dy.set("status", "C");
        dy.set("initstatus", "2");
        dy.set("datastatus", "1");
    }
}
