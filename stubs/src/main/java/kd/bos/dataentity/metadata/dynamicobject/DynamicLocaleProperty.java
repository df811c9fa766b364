// Stand-in of the platform's locale sub-property of a multi-language field.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name) {
        super(name, "text", null);
    }
}
