// Stand-in of the platform's list column description (keeps its field key).
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private String fieldKey;

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
}
