package kd.hr.haos.business.service.staff.bean;

/**
 * 控制主属对应的人员变动事件
 */
public class ChangeEventBo {
}
