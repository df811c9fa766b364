// Stand-in of the platform's combo item: the stored value and its display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private String value;
    private LocaleString name;

    /**
     * The imageKey argument is dropped in this stub, unlike the platform's item, which keeps it.
     */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() { return value; }
    public LocaleString getName() { return name; }
}
