package kd.hr.haos.business.service.ext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * 编制扩展维度导入时基础资料过滤条件的扩展点：返回 null 表示无自定义条件，使用默认条件
 */
public class StaffExtDimFilterExtend {

    private static final StaffExtDimFilterExtend INSTANCE = new StaffExtDimFilterExtend();

    public static StaffExtDimFilterExtend getInstance() {
        return INSTANCE;
    }

    /**
     * @param entity    扩展维度的基础资料实体
     * @param dataModel 编制方案表单模型
     * @return 自定义过滤条件，无则为 null
     */
    public QFilter getCustomExtDimQfilter(String entity, IDataModel dataModel) {
        // This implementation always returns null, so callers always fall back to the default
        // condition.
        return null;
    }
}
