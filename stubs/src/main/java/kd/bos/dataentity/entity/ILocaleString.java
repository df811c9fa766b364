// Stand-in of the platform's multi-language text interface.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    default Object getItem(String lang) {
        return get(lang);
    }

    default void setItem(String lang, Object value) {
        put(lang, value == null ? null : value.toString());
    }
}
