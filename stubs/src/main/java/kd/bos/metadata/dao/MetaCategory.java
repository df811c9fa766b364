// Stand-in of the platform's metadata category.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
