/*
 * Job dimension chain: page entry dentryentity, detail field job, page field djob.id.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 职位信息保存类
 */
public class JobInfoSaveChain extends AbstractDimensionSaveChain {

    public JobInfoSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, "dentryentity", "job", "djob.id");
    }
}
