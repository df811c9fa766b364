// Stand-in of the platform's runtime metadata base.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private String id;
    private String key;
    private String modelType;

    public void setId(String id) { this.id = id; }
    public void setKey(String key) { this.key = key; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
}
