/*
 * Labor relation type chain: page entry eentryentity, detail field laborreltype, page field
 * elaborreltype.id.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用工关系类型信息保存类
 */
public class LaborRelTypeInfoSaveChain extends AbstractDimensionSaveChain {

    public LaborRelTypeInfoSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, "eentryentity", "laborreltype", "elaborreltype.id");
    }
}
