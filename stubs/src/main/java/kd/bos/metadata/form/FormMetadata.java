// Stand-in of the platform's form runtime metadata.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private LocaleString name;
    private String parentId;

    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public void setParentId(String parentId) { this.parentId = parentId; }
}
