// Stand-in of a platform form data model for the start and the tests, over a given data object.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class MemoryFormDataModel extends AbstractFormDataModel {
    public MemoryFormDataModel(DynamicObject dataEntity) {
        super(dataEntity);
    }
}
