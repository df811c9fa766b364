/*
 * Extension dimension one chain; the entry name, detail field and page field all come from
 * DynamicDimensionEnum.basicData1.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;

/**
 * 扩展维度一保存类
 */
public class FirstDimensionSaveChain extends AbstractDimensionSaveChain {

    public FirstDimensionSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, DynamicDimensionEnum.basicData1);
    }
}
