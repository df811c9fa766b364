/*
 * Sets modifier fields on a list of objects before saving: setDefaultFiled copies creator and
 * create time into modifier and modify time, and setModifyField writes the given date and the
 * current request user.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.service.staff.service.AbstractStaffHistoryService;

public abstract class AbstractUseStaffService {
    private static final Log logger = LogFactory.getLog(AbstractStaffHistoryService.class);

    /**
     * 设置默认字段
     * @param baseDataList
     */
    protected void setDefaultFiled(List<DynamicObject> baseDataList) {

        for (DynamicObject baseData: baseDataList) {
            baseData.set("modifier", baseData.get("creator"));
            baseData.set("modifytime", baseData.get("createtime"));
        }
    }

    /**
     * 设置修改Filed
     * @param date
     * @param baseDataList
     */
    protected void setModifyField(Date date, List<DynamicObject> baseDataList) {

        for (DynamicObject baseData: baseDataList) {
            baseData.set("modifytime", date);
            // The user id is read again from the current request context for each object.
            baseData.set("modifier", RequestContext.get().getCurrUserId());
        }
    }

}
