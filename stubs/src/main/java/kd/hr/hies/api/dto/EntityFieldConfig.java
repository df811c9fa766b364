// Stand-in of the HR import/export app's template field configuration.
package kd.hr.hies.api.dto;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Keeps one field setting as plain fields; only fieldnumber and ismustinput can be read back, the
 * other values are set only.
 */
public class EntityFieldConfig {
    private String entityName;
    private String parentEntityName;
    private String fieldnumber;
    private boolean ismustinput;
    private String imptattr;
    private LocaleString fieldimportdesc;

    public void setEntityName(String entityName) { this.entityName = entityName; }
    public void setParentEntityName(String parentEntityName) { this.parentEntityName = parentEntityName; }
    public String getFieldnumber() { return fieldnumber; }
    public void setFieldnumber(String fieldnumber) { this.fieldnumber = fieldnumber; }
    public boolean isIsmustinput() { return ismustinput; }
    public void setIsmustinput(boolean ismustinput) { this.ismustinput = ismustinput; }
    public void setImptattr(String imptattr) { this.imptattr = imptattr; }
    public void setFieldimportdesc(LocaleString fieldimportdesc) { this.fieldimportdesc = fieldimportdesc; }
}
