// Stand-in of the platform's runtime metadata base.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private String id;
    private String key;
    private String modelType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
}
