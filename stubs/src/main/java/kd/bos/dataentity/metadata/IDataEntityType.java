// Stand-in of the platform's entity type interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
