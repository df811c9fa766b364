/*
 * Builds the eight import templates that go with one structure type and submits them to the import
 * and export template service in a single batch, returning whether that call succeeded.
 * addTemplate first resolves a metadata prefix from the structure type's id. It then calls three
 * builders, for the org, role and person entities, once for each mode combination. Each builder
 * fills the same skeleton: a number and name that depend on the mode, fixed entity and template
 * types, an entity reference, the current request's org, a shared instruction text and an ordered
 * field list. The builders only assemble objects; nothing is saved until addTemplate makes its one
 * service call.
 */
package kd.hr.haos.business.meta.util;

import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.meta.StructClassHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.api.HRImExptTemplateServiceHelper;
import kd.hr.hies.api.dto.EntityFieldConfig;
import kd.hr.hies.api.dto.HRTemplate;

/**
 * 组织类型导入导出模板创建帮助类。
 */
public class StructTypeIETempHelper {

    /**
     * Written to only once, in addTemplate, to record the outcome of the batch submission.
     */
    private static final Log LOG = LogFactory.getLog(StructTypeIETempHelper.class);

    /**
     * Shared by all three builders only to create an empty object whose id is set to the metadata
     * number, so each template points at its entity by number instead of by a loaded record.
     */
    private static final HRBaseServiceHelper ENTITY_HELPER = new HRBaseServiceHelper("hbp_entityobject");

    /**
     * 为指定组织类型创建导入导出模板。
     * @param structTypeDy 组织类型
     * @return 是否创建成功。
     */
    public static boolean addTemplate(DynamicObject structTypeDy) {
        // Every template in the batch uses this one prefix; with prefix P the entities become
        // haos_cusadminorgteam_P, haos_customorole_P and haos_cusempposorgrel_P.
        String prefix = StructClassHelper.getPrefixNumberByStructTypeId(structTypeDy.getLong("id"));
        // Templates are added in a fixed order: org new and update, role new and update, then
        // person in four combinations (inner new, inner update, outer new, outer update), eight in
        // all.
        List<HRTemplate> templates = new LinkedList<>();
        templates.add(createOrgTemplate(structTypeDy, prefix, true));
        templates.add(createOrgTemplate(structTypeDy, prefix, false));
        templates.add(createRoleTemplate(structTypeDy, prefix, true));
        templates.add(createRoleTemplate(structTypeDy, prefix, false));
        templates.add(createPersonTemplate(structTypeDy, prefix, true, true));
        templates.add(createPersonTemplate(structTypeDy, prefix, true, false));
        templates.add(createPersonTemplate(structTypeDy, prefix, false, true));
        templates.add(createPersonTemplate(structTypeDy, prefix, false, false));
        // All eight templates go through one call, so the result returned here covers the whole
        // batch and no single template's outcome is checked.
        OperationResult result = HRImExptTemplateServiceHelper.addTemplate(templates);
        LOG.info("addTemplate_result:{}", result);
        // A null result counts as failure, so the caller gets false rather than a
        // NullPointerException.
        return result != null && result.isSuccess();
    }

    /**
     * 创建组织
     * @param structTypeDy 组织类型
     * @param prefix 元数据前缀
     * @param isNew 是否为新增
     * @return 导入导出模板
     */
    private static HRTemplate createOrgTemplate(DynamicObject structTypeDy, String prefix, boolean isNew) {
        String structTypeName = structTypeDy.getString("name");
        // This number serves as the entity reference id, as the base of the template number, and
        // as the entity and parent entity name of every field config below.
        String metaNumber = "haos_cusadminorgteam_" + prefix;
        HRTemplate template = new HRTemplate();
        // The isNew flag chooses the number suffix, the name label and the import type together;
        // for example, prefix P with isNew false gives number haos_cusadminorgteam_P_update and
        // import type update.
        if (isNew) {
            template.setNumber(metaNumber + "_new");
            String type = ResManager.loadKDString("组织新增", "StructTypeIETempHelper_1", "hrmp-haos-business", new Object[0]);
            // The template name is the structure type's name followed directly by the localized
            // label, with no separator between them.
            template.setName(new LocaleString(structTypeName + type));
            template.setImporttype("new");
        } else {
            template.setNumber(metaNumber + "_update");
            String type = ResManager.loadKDString("组织更新", "StructTypeIETempHelper_2", "hrmp-haos-business", new Object[0]);
            template.setName(new LocaleString(structTypeName + type));
            template.setImporttype("update");
        }
        // Org rows are matched to existing records by number alone, which is why number is
        // required in both modes.
        template.setMainentityuniqueval("number");
        template.setEntitytype("SE");
        template.setTmpltype("IMPT");

        // The object is left empty apart from its id, which is enough to identify the target
        // entity by its metadata number.
        DynamicObject entity = ENTITY_HELPER.generateEmptyDynamicObject();
        entity.set("id", metaNumber);
        template.setEntity(entity);

        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_cusadminorgteam");
        DynamicObject org = orgHelper.generateEmptyDynamicObject();
        // The org comes from the current request context and not from structTypeDy, so the result
        // depends on who calls addTemplate.
        org.set("id", RequestContext.get().getOrgId());
        template.setOrgfield(org);

        ILocaleString instruction = new LocaleString();
        // The same instruction text and resource key StructTypeIETempHelper_0 are used by all
        // three builders.
        instruction.setLocaleValue(ResManager.loadKDString("1、请将鼠标移到标题行查看字段录入要求。\r\n2、带星号“*”的字段为必录字段。", "StructTypeIETempHelper_0", "hrmp-haos-business", new Object[0]));
        template.setInstruction(instruction);
        template.setAllocationpolicy("0");

        List<EntityFieldConfig> entityFieldConfigs = new LinkedList<>();

        // number
        EntityFieldConfig numberField = new EntityFieldConfig();
        numberField.setEntityName(metaNumber);
        numberField.setParentEntityName(metaNumber);
        numberField.setFieldnumber("number");
        numberField.setIsmustinput(true);
        entityFieldConfigs.add(numberField);

        // name
        EntityFieldConfig nameField = new EntityFieldConfig();
        nameField.setEntityName(metaNumber);
        nameField.setParentEntityName(metaNumber);
        nameField.setFieldnumber("name");
        // Name and parent are required only when creating, so an update row may leave them blank.
        nameField.setIsmustinput(isNew);
        entityFieldConfigs.add(nameField);

        // parent
        EntityFieldConfig parentField = new EntityFieldConfig();
        parentField.setEntityName(metaNumber);
        parentField.setParentEntityName(metaNumber);
        parentField.setFieldnumber("parent");
        // The parent reference is imported by its number attribute, so the file carries the parent
        // org's number.
        parentField.setImptattr("number");
        parentField.setIsmustinput(isNew);
        entityFieldConfigs.add(parentField);

        // bsed
        EntityFieldConfig bsedField = new EntityFieldConfig();
        bsedField.setEntityName(metaNumber);
        bsedField.setParentEntityName(metaNumber);
        bsedField.setFieldnumber("bsed");
        // The bsed field is required in both new and update mode.
        bsedField.setIsmustinput(true);
        entityFieldConfigs.add(bsedField);

        // index
        EntityFieldConfig indexField = new EntityFieldConfig();
        indexField.setEntityName(metaNumber);
        indexField.setParentEntityName(metaNumber);
        indexField.setFieldnumber("index");
        entityFieldConfigs.add(indexField);

        // description
        EntityFieldConfig descriptionField = new EntityFieldConfig();
        descriptionField.setEntityName(metaNumber);
        descriptionField.setParentEntityName(metaNumber);
        descriptionField.setFieldnumber("description");
        entityFieldConfigs.add(descriptionField);

        template.setEntityFieldConfigs(entityFieldConfigs);
        return template;
    }

    /**
     * 创建角色
     * @param structTypeDy 组织类型
     * @param prefix 元数据前缀
     * @param isNew 是否新增
     * @return 导入导出模板
     */
    private static HRTemplate createRoleTemplate(DynamicObject structTypeDy, String prefix, boolean isNew) {
        String structTypeName = structTypeDy.getString("name");
        String metaNumber = "haos_customorole_" + prefix;
        HRTemplate template = new HRTemplate();
        if (isNew) {
            template.setNumber(metaNumber + "_new");
            String type = ResManager.loadKDString("角色新增", "StructTypeIETempHelper_3", "hrmp-haos-business", new Object[0]);
            template.setName(new LocaleString(structTypeName + type));
            template.setImporttype("new");
        } else {
            template.setNumber(metaNumber + "_update");
            String type = ResManager.loadKDString("角色更新", "StructTypeIETempHelper_4", "hrmp-haos-business", new Object[0]);
            template.setName(new LocaleString(structTypeName + type));
            template.setImporttype("update");
        }
        // Roles are matched on orgteam and number together, so the same role number can occur
        // under different orgteams; this is why orgteam is required in both modes below.
        template.setMainentityuniqueval("orgteam,number");
        template.setEntitytype("SE");
        template.setTmpltype("IMPT");

        DynamicObject entity = ENTITY_HELPER.generateEmptyDynamicObject();
        entity.set("id", metaNumber);
        template.setEntity(entity);

        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_cusadminorgteam");
        DynamicObject org = orgHelper.generateEmptyDynamicObject();
        org.set("id", RequestContext.get().getOrgId());
        template.setOrgfield(org);

        ILocaleString instruction = new LocaleString();
        instruction.setLocaleValue(ResManager.loadKDString("1、请将鼠标移到标题行查看字段录入要求。\r\n2、带星号“*”的字段为必录字段。", "StructTypeIETempHelper_0", "hrmp-haos-business", new Object[0]));
        template.setInstruction(instruction);
        template.setAllocationpolicy("0");

        List<EntityFieldConfig> entityFieldConfigs = new LinkedList<>();

        // number
        EntityFieldConfig numberField = new EntityFieldConfig();
        numberField.setEntityName(metaNumber);
        numberField.setParentEntityName(metaNumber);
        numberField.setFieldnumber("number");
        numberField.setIsmustinput(true);
        entityFieldConfigs.add(numberField);

        // orgteam
        EntityFieldConfig parentField = new EntityFieldConfig();
        parentField.setEntityName(metaNumber);
        parentField.setParentEntityName(metaNumber);
        parentField.setFieldnumber("orgteam");
        parentField.setImptattr("number");
        parentField.setIsmustinput(true);
        entityFieldConfigs.add(parentField);

        // name
        EntityFieldConfig nameField = new EntityFieldConfig();
        nameField.setEntityName(metaNumber);
        nameField.setParentEntityName(metaNumber);
        nameField.setFieldnumber("name");
        // As with orgs, the role name is required only in new mode.
        nameField.setIsmustinput(isNew);
        entityFieldConfigs.add(nameField);

        // index
        EntityFieldConfig indexField = new EntityFieldConfig();
        indexField.setEntityName(metaNumber);
        indexField.setParentEntityName(metaNumber);
        indexField.setFieldnumber("index");
        entityFieldConfigs.add(indexField);

        template.setEntityFieldConfigs(entityFieldConfigs);
        return template;
    }

    /**
     * 创建人员
     * @param structTypeDy 组织类型
     * @param prefix 元数据前缀
     * @param isNew 是否新增
     * @param isInner 是否内部人员
     * @return 导入导出模板
     */
    private static HRTemplate createPersonTemplate(DynamicObject structTypeDy, String prefix, boolean isNew,
                                                   boolean isInner) {
        String structTypeName = structTypeDy.getString("name");
        // Person templates target the relation entity that links people to orgteams and roles, and
        // they vary along two flags instead of one.
        String metaNumber = "haos_cusempposorgrel_" + prefix;
        HRTemplate template = new HRTemplate();
        // The two flags give four suffixes: _innew, _outnew, _inupdate and _outupdate. The match
        // key always includes orgteam and customorole, plus a person field that depends on the
        // flags.
        if (isNew) {
            if (isInner) {
                template.setNumber(metaNumber + "_innew");
                String type = ResManager.loadKDString("内部人员新增", "StructTypeIETempHelper_5", "hrmp-haos-business", new Object[0]);
                template.setName(new LocaleString(structTypeName + type));
                // Inner persons are matched through the depemp reference in both new and update
                // mode.
                template.setMainentityuniqueval("depemp,orgteam,customorole");
            } else {
                template.setNumber(metaNumber + "_outnew");
                String type = ResManager.loadKDString("外部人员新增", "StructTypeIETempHelper_7", "hrmp-haos-business", new Object[0]);
                template.setName(new LocaleString(structTypeName + type));
                // Outer persons being created are matched by the plain outpernumber value, since
                // no outer person record is referenced yet.
                template.setMainentityuniqueval("outpernumber,orgteam,customorole");
            }
            template.setImporttype("new");
        } else {
            if (isInner) {
                template.setNumber(metaNumber + "_inupdate");
                String type = ResManager.loadKDString("内部人员更新", "StructTypeIETempHelper_6", "hrmp-haos-business", new Object[0]);
                template.setName(new LocaleString(structTypeName + type));
                template.setMainentityuniqueval("depemp,orgteam,customorole");
            } else {
                template.setNumber(metaNumber + "_outupdate");
                String type = ResManager.loadKDString("外部人员更新", "StructTypeIETempHelper_8", "hrmp-haos-business", new Object[0]);
                template.setName(new LocaleString(structTypeName + type));
                // Outer persons being updated are matched through the outperson reference instead,
                // so new and update outer templates use different key fields.
                template.setMainentityuniqueval("outperson,orgteam,customorole");
            }
            template.setImporttype("update");
        }
        template.setEntitytype("SE");
        template.setTmpltype("IMPT");

        DynamicObject entity = ENTITY_HELPER.generateEmptyDynamicObject();
        entity.set("id", metaNumber);
        template.setEntity(entity);

        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_cusadminorgteam");
        DynamicObject org = orgHelper.generateEmptyDynamicObject();
        org.set("id", RequestContext.get().getOrgId());
        template.setOrgfield(org);

        ILocaleString instruction = new LocaleString();
        instruction.setLocaleValue(ResManager.loadKDString("1、请将鼠标移到标题行查看字段录入要求。\r\n2、带星号“*”的字段为必录字段。", "StructTypeIETempHelper_0", "hrmp-haos-business", new Object[0]));
        template.setInstruction(instruction);
        template.setAllocationpolicy("0");

        List<EntityFieldConfig> entityFieldConfigs = new LinkedList<>();

        // orgteam
        EntityFieldConfig orgteamField = new EntityFieldConfig();
        orgteamField.setEntityName(metaNumber);
        orgteamField.setParentEntityName(metaNumber);
        orgteamField.setFieldnumber("orgteam");
        orgteamField.setImptattr("number");
        orgteamField.setIsmustinput(true);
        entityFieldConfigs.add(orgteamField);

        // customorole
        EntityFieldConfig customoroleField = new EntityFieldConfig();
        customoroleField.setEntityName(metaNumber);
        customoroleField.setParentEntityName(metaNumber);
        customoroleField.setFieldnumber("customorole");
        customoroleField.setImptattr("number");
        customoroleField.setIsmustinput(true);
        entityFieldConfigs.add(customoroleField);

        // Inner rows add only the depemp reference; outer rows add an identifying field and the
        // person detail fields (name, gender, phone, perdesc).
        if (isInner) {
            // depemp
            EntityFieldConfig depempField = new EntityFieldConfig();
            depempField.setEntityName(metaNumber);
            depempField.setParentEntityName(metaNumber);
            depempField.setFieldnumber("depemp");
            depempField.setImptattr("number");
            depempField.setIsmustinput(true);
            entityFieldConfigs.add(depempField);
        } else {
            // In outer new mode the key is the plain outpernumber field with an import note on
            // uniqueness; in outer update mode it is the outperson reference, imported by number.
            if (isNew) {
                // outpernumber
                EntityFieldConfig numberField = new EntityFieldConfig();
                numberField.setEntityName(metaNumber);
                numberField.setParentEntityName(metaNumber);
                numberField.setFieldnumber("outpernumber");
                numberField.setIsmustinput(true);
                numberField.setFieldimportdesc(new LocaleString(ResManager.loadKDString("用于判断外部人员唯一性的关键值。", "StructTypeIETempHelper_9", "hrmp-haos-business", new Object[0])));
                entityFieldConfigs.add(numberField);
            } else {
                // outperson
                EntityFieldConfig outpersonField = new EntityFieldConfig();
                outpersonField.setEntityName(metaNumber);
                outpersonField.setParentEntityName(metaNumber);
                outpersonField.setFieldnumber("outperson");
                outpersonField.setImptattr("number");
                outpersonField.setIsmustinput(true);
                entityFieldConfigs.add(outpersonField);
            }

            // name
            EntityFieldConfig nameField = new EntityFieldConfig();
            nameField.setEntityName(metaNumber);
            nameField.setParentEntityName(metaNumber);
            nameField.setFieldnumber("name");
            // The outer person name is required only in new mode, matching the name rule for orgs
            // and roles.
            nameField.setIsmustinput(isNew);
            entityFieldConfigs.add(nameField);

            // gender
            EntityFieldConfig genderField = new EntityFieldConfig();
            genderField.setEntityName(metaNumber);
            genderField.setParentEntityName(metaNumber);
            genderField.setFieldnumber("gender");
            genderField.setImptattr("number");
            // Gender is imported by number and has no must-input setting.
            entityFieldConfigs.add(genderField);

            // phone
            EntityFieldConfig phoneField = new EntityFieldConfig();
            phoneField.setEntityName(metaNumber);
            phoneField.setParentEntityName(metaNumber);
            phoneField.setFieldnumber("phone");
            // Phone is explicitly marked optional, unlike perdesc just below, which is left at the
            // default.
            phoneField.setIsmustinput(false);
            entityFieldConfigs.add(phoneField);

            // perdesc
            EntityFieldConfig perdescField = new EntityFieldConfig();
            perdescField.setEntityName(metaNumber);
            perdescField.setParentEntityName(metaNumber);
            perdescField.setFieldnumber("perdesc");
            entityFieldConfigs.add(perdescField);
        }

        // ischarge
        EntityFieldConfig ischargeField = new EntityFieldConfig();
        ischargeField.setEntityName(metaNumber);
        ischargeField.setParentEntityName(metaNumber);
        ischargeField.setFieldnumber("ischarge");
        // The ischarge field is added for every combination with no must-input setting.
        entityFieldConfigs.add(ischargeField);

        // startdate
        EntityFieldConfig startdateField = new EntityFieldConfig();
        startdateField.setEntityName(metaNumber);
        startdateField.setParentEntityName(metaNumber);
        startdateField.setFieldnumber("startdate");
        // The start date is required only when creating a relation.
        startdateField.setIsmustinput(isNew);
        entityFieldConfigs.add(startdateField);

        // sysenddate
        EntityFieldConfig sysenddateField = new EntityFieldConfig();
        sysenddateField.setEntityName(metaNumber);
        sysenddateField.setParentEntityName(metaNumber);
        sysenddateField.setFieldnumber("sysenddate");
        sysenddateField.setIsmustinput(false);
        // The import note about the default end date is attached only in new mode; update
        // templates carry the field without it.
        if (isNew) {
            sysenddateField.setFieldimportdesc(new LocaleString(ResManager.loadKDString("如果没有填写，系统将默认为2999.12.31。", "StructTypeIETempHelper_10", "hrmp-haos-business", new Object[0])));
        }
        entityFieldConfigs.add(sysenddateField);

        // description
        EntityFieldConfig descriptionField = new EntityFieldConfig();
        descriptionField.setEntityName(metaNumber);
        descriptionField.setParentEntityName(metaNumber);
        descriptionField.setFieldnumber("description");
        entityFieldConfigs.add(descriptionField);

        // index
        EntityFieldConfig indexField = new EntityFieldConfig();
        indexField.setEntityName(metaNumber);
        indexField.setParentEntityName(metaNumber);
        indexField.setFieldnumber("index");
        entityFieldConfigs.add(indexField);

        // The finished template is only returned; addTemplate collects it and submits it with the
        // other seven.
        template.setEntityFieldConfigs(entityFieldConfigs);
        return template;
    }
}
