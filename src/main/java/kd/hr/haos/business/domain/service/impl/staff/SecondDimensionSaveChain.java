/*
 * Binds the shared dimension save chain to the second extension dimension, basicData2; all saving
 * logic lives in the parent class.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;

/**
 * 扩展维度二保存类
 */
public class SecondDimensionSaveChain extends AbstractDimensionSaveChain {

    public SecondDimensionSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, DynamicDimensionEnum.basicData2);
    }
}
