/*
 * Plain holder for a code-rule call: an entity number, an org id as text, two code arrays and a
 * data object. Setters store references as given, so arrays passed in are shared with the caller,
 * and every field stays null until set.
 */
package kd.hr.haos.common.model.coderule;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则模型：实体、组织、待回收编码、当前使用的编码及数据对象
 */
public class HAOSCodeRuleModel {
    private String entityNumber;
    private String orgId;
    private String[] numbers;
    private String[] currentNumbers;
    private DynamicObject dy;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String[] getNumbers() {
        return numbers;
    }

    public void setNumbers(String[] numbers) {
        this.numbers = numbers;
    }

    public String[] getCurrentNumbers() {
        return currentNumbers;
    }

    public void setCurrentNumbers(String[] currentNumbers) {
        this.currentNumbers = currentNumbers;
    }

    public DynamicObject getDy() {
        return dy;
    }

    public void setDy(DynamicObject dy) {
        this.dy = dy;
    }
}
