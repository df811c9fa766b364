/*
 * Extension dimension four chain; the entry name, detail field and page field all come from
 * DynamicDimensionEnum.basicData4.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;

/**
 * 扩展维度四保存类
 */
public class FourthDimensionSaveChain extends AbstractDimensionSaveChain {

    public FourthDimensionSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, DynamicDimensionEnum.basicData4);
    }
}
