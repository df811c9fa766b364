// Stand-in of the platform's form-designer control base (keeps what is set on it).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private int index;
    private LocaleString width;
    private LocaleString height;
    private Style style;

    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setName(LocaleString name) { this.name = name; }
    public void setIndex(int index) { this.index = index; }
    public void setWidth(LocaleString width) { this.width = width; }
    public void setHeight(LocaleString height) { this.height = height; }
    public Style getStyle() { return style; }
    public void setStyle(Style style) { this.style = style; }
}
