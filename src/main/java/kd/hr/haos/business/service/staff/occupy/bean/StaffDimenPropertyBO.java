/*
 * Describes one dimension property of the staffing entity: its property name, a function that
 * extracts the matching id from a StaffQueryInParam, and the set of ids gathered for it. Both
 * constructors start the id set empty, so addKeyFieldId can be called right away.
 */
package kd.hr.haos.business.service.staff.occupy.bean;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.Function;

import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;

/**
 * 在编实体维度属性BO
 */
public class StaffDimenPropertyBO {

    /**
     * 查询的属性名称
     */
    private String propertyName;

    /**
     * 获取属性字段值的方法
     */
    private Function<StaffQueryInParam, Long> propertyValueFunction;

    /**
     * 属性实体的Id集合
     */
    private Set<Long> propertyIds;

    public StaffDimenPropertyBO() {
        this.propertyIds = Sets.newHashSetWithExpectedSize(16);
    }

    public StaffDimenPropertyBO(String propertyName, Function<StaffQueryInParam, Long> propertyValueFunction) {
        this.propertyIds = Sets.newHashSetWithExpectedSize(16);
        this.propertyName = propertyName;
        this.propertyValueFunction = propertyValueFunction;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Function<StaffQueryInParam, Long> getPropertyValueFunction() {
        return propertyValueFunction;
    }

    public void setPropertyValueFunction(Function<StaffQueryInParam, Long> propertyValueFunction) {
        this.propertyValueFunction = propertyValueFunction;
    }

    /**
     * Being a set, a repeated id is kept once; the long is boxed on insert.
     */
    public void addKeyFieldId(long keyFieldId) {
        this.propertyIds.add(keyFieldId);
    }

    /**
     * Returns the live set, so changes by the caller affect this object.
     */
    public Set<Long> getPropertyIds() {
        return propertyIds;
    }

}
