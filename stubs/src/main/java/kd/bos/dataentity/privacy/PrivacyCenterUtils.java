// Stand-in of the platform's privacy center: no desensitize strategy is configured.
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterUtils {
    /** The strategy of a field in a scene ("LIST"...); none is configured, so null. */
    public static String getDesensitizeStrategy(IDataEntityProperty prop, String scene, DynamicObject dataEntity) {
        return null;
    }
}
