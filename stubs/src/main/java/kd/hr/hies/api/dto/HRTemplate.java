// Stand-in of the HR import/export app's template description.
package kd.hr.hies.api.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds a template's settings as plain fields; number, mainentityuniqueval, entity, orgfield and
 * entityFieldConfigs can be read back, the rest are set only. HRImExptTemplateServiceHelper keys
 * its stored templates by getNumber, so that value decides duplicates.
 */
public class HRTemplate {
    private String number;
    private LocaleString name;
    private String importtype;
    private String mainentityuniqueval;
    private String entitytype;
    private String tmpltype;
    private DynamicObject entity;
    private DynamicObject orgfield;
    private ILocaleString instruction;
    private String allocationpolicy;
    private List<EntityFieldConfig> entityFieldConfigs;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public void setName(LocaleString name) { this.name = name; }
    public void setImporttype(String importtype) { this.importtype = importtype; }
    public String getMainentityuniqueval() { return mainentityuniqueval; }
    public void setMainentityuniqueval(String mainentityuniqueval) { this.mainentityuniqueval = mainentityuniqueval; }
    public void setEntitytype(String entitytype) { this.entitytype = entitytype; }
    public void setTmpltype(String tmpltype) { this.tmpltype = tmpltype; }
    public DynamicObject getEntity() { return entity; }
    public void setEntity(DynamicObject entity) { this.entity = entity; }
    public DynamicObject getOrgfield() { return orgfield; }
    public void setOrgfield(DynamicObject orgfield) { this.orgfield = orgfield; }
    public void setInstruction(ILocaleString instruction) { this.instruction = instruction; }
    public void setAllocationpolicy(String allocationpolicy) { this.allocationpolicy = allocationpolicy; }
    public List<EntityFieldConfig> getEntityFieldConfigs() { return entityFieldConfigs; }
    public void setEntityFieldConfigs(List<EntityFieldConfig> entityFieldConfigs) { this.entityFieldConfigs = entityFieldConfigs; }
}
