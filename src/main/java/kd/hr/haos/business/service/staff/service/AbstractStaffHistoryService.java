/*
 * Shared helpers for detail history. newHisVersion copies a detail's current values into a fresh
 * history row and points the detail at it, and endCurrentVersion closes or drops the version the
 * detail pointed at before. Neither method saves anything; they return or collect rows and ids, so
 * the caller must persist the new version, the changed detail and both lists. endCurrentVersion
 * must run before newHisVersion, because newHisVersion overwrites vid.
 */
package kd.hr.haos.business.service.staff.service;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 编制明细历史：明细实体 haos_xxx 的每个版本存于 haos_xxxhis，以字段 xxx 关联明细，明细的 vid 指向当前版本
 */
public abstract class AbstractStaffHistoryService {

    protected static final Log LOGGER = LogFactory.getLog(AbstractStaffHistoryService.class);

    private static final String ENTITY_PREFIX = "haos_";

    /**
     * 历史实体标识
     */
    protected String getHisEntityName(String entityName) {
        return entityName + "his";
    }

    /**
     * 历史实体上关联明细的字段，如 haos_useorgdetail -> useorgdetail
     */
    protected String getHisRefField(String entityName) {
        // Cuts the first five characters without checking the prefix, so every name must start
        // with "haos_"; a shorter name throws StringIndexOutOfBoundsException.
        return entityName.substring(ENTITY_PREFIX.length());
    }

    /**
     * 按明细当前数据生成新的历史版本，并将明细的 vid 指向它
     *
     * @param entityName 明细实体
     * @param detail 明细数据（已有id）
     * @param effdt 版本生效日期
     * @param dataStatus 版本数据状态
     */
    protected DynamicObject newHisVersion(String entityName, DynamicObject detail, Date effdt, String dataStatus) {
        String hisEntityName = getHisEntityName(entityName);
        DynamicObject his = new HRBaseServiceHelper(hisEntityName).generateEmptyDynamicObject();
        for (IDataEntityProperty prop : detail.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            // id and vid are skipped; the history row gets a new id below.
            if (!"id".equals(name) && !"vid".equals(name)) {
                his.set(name, detail.get(name));
            }
        }
        his.set("id", ORM.create().genLongId(hisEntityName));
        his.set(getHisRefField(entityName), detail.getLong("id"));
        his.set("bo", detail.getLong("bo"));
        his.set("effdt", effdt);
        // A new version stays open-ended until endCurrentVersion closes it.
        his.set("leffdt", OrgDateTimeUtil.BSLED);
        his.set("datastatus", dataStatus);
        his.set("modifier", RequestContext.get().getCurrUserId());
        his.set("modifytime", new Date());
        // The link exists only in memory; the detail must be saved for it to hold.
        detail.set("vid", his.getLong("id"));
        return his;
    }

    /**
     * 结束明细的当前版本：当天生效的版本被新版本替代，直接删除；更早的版本结束于前一天并失效
     *
     * @param toSave 需保存的历史版本
     * @param toDelete 需删除的历史版本id
     */
    protected void endCurrentVersion(String entityName, DynamicObject detail, Date today, List<DynamicObject> toSave,
            List<Long> toDelete) {
        // Reads the referenced version's id. A value of 0 means there is no version yet, so there
        // is nothing to end.
        long vid = detail.getLong("vid.id");
        if (vid == 0L) {
            return;
        }
        DynamicObject his = new HRBaseServiceHelper(getHisEntityName(entityName))
                .loadDynamicObject(new QFilter[]{new QFilter("id", "=", vid)});
        if (his == null) {
            return;
        }
        Date effdt = his.getDate("effdt");
        // A version with no start date, or one starting today or later, is replaced outright. For
        // example, a version effective today goes to toDelete rather than ending the day before it
        // began.
        if (effdt == null || !effdt.before(today)) {
            toDelete.add(vid);
            return;
        }
        // Otherwise the version ends the day before today: if today is the 10th, leffdt becomes
        // the 9th, just before a version that starts today.
        his.set("leffdt", HRDateTimeUtils.addDay(today, -1));
        his.set("datastatus", EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue());
        toSave.add(his);
    }
}
