/*
 * Base for staff occupation records: keeps effective and end dates, derives a "1" or "2" status
 * from the end date, and stamps creator and modifier fields; subclasses supply the conversion to a
 * DynamicObject.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.util.OrgDateTimeUtil;

/**
 * 编制占用对象的公共部分：生效/失效日期、按失效日期得出的状态、创建信息
 */
public abstract class AbstractStaffPerson {

    private Date effdt;

    private Date leffdt;

    public abstract DynamicObject convertToDynamicObject();

    /**
     * 失效日期为空视为 2999-12-31；失效日期未到为 "1"（有效），已过为 "2"（失效）
     */
    public String getStatusByLeffdt() {
        Date leffdtTemp = Objects.isNull(leffdt) ? OrgDateTimeUtil.BSLED : leffdt;
        // The status compares against the current time, so a record turns from "1" to "2" once its
        // end moment passes; an end equal to now already counts as "2".
        return new Date().before(leffdtTemp) ? "1" : "2";
    }

    /**
     * 创建人、创建时间、修改人、修改时间
     */
    public void addDefaultInfo(DynamicObject dy) {
        // Requires a request context with a current user; creator and modifier get the same user
        // and one shared timestamp.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        dy.set("creator", userId);
        dy.set("createtime", now);
        dy.set("modifier", userId);
        dy.set("modifytime", now);
    }

    public Date getEffdt() {
        return effdt;
    }

    public void setEffdt(Date effdt) {
        this.effdt = effdt;
    }

    public Date getLeffdt() {
        return leffdt;
    }

    public void setLeffdt(Date leffdt) {
        this.leffdt = leffdt;
    }
}
