/*
 * Gives the inherited structure long number a short-named getter and setter; both only delegate,
 * so either name reads and writes the same value.
 */
package kd.hr.haos.business.service.orgteam.model;

import kd.hr.haos.business.servicehelper.model.upgrade.OTStructPartBo;

/**
 * 组织团队结构部分：结构版本(vid)在其区间内的长编码，跟随上级长编码
 */
public class OtStructBo extends OTStructPartBo {

    public String getSLN() {
        return getStructLongNumber();
    }

    public void setSLN(String structLongNumber) {
        setStructLongNumber(structLongNumber);
    }
}
