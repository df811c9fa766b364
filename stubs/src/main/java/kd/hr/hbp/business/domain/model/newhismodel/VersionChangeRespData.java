// Stand-in of the HR platform's history-model answer for one parameter: the rows saved.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionChangeRespData {
    private String entityNumber;
    private DynamicObject[] newDynamicObjects;

    public VersionChangeRespData(String entityNumber, DynamicObject[] newDynamicObjects) {
        this.entityNumber = entityNumber;
        this.newDynamicObjects = newDynamicObjects;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }

    public void setNewDynamicObjects(DynamicObject[] newDynamicObjects) {
        this.newDynamicObjects = newDynamicObjects;
    }
}
