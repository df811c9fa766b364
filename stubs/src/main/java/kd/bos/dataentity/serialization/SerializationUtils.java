// Stand-in of the platform's serialization utilities (JSON through fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** The object's JSON text, Base64-encoded (UTF-8). */
    public static String serializeToBase64(Object obj) {
        return java.util.Base64.getEncoder().encodeToString(
                toJsonString(obj).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
