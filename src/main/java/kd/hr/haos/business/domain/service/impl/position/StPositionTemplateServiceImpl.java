/*
 * Adds one field row to the field trees of import templates. One method targets the standard
 * import templates for hbpm_stposition, the other targets the initialisation templates scoped to
 * hbpm_stpositioninit. Both load every matching template and leave alone any template that already
 * lists the field by entity number. For the rest they copy the row whose entity number is
 * "description" as the model for the new row, then save all loaded templates in one call. The two
 * column-name constants are shared, and no other state is kept.
 */
package kd.hr.haos.business.domain.service.impl.position;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.position.IStPositionTemplateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 导入模板字段维护实现类
 */
public class StPositionTemplateServiceImpl implements IStPositionTemplateService {

    /**
     * Column name of the row ordering value; a new row takes the model row's value plus one.
     */
    private static String SEQ = "seq";
    /**
     * Column holding a row's field key; it is used both to detect an existing field and to find
     * the "description" model row.
     */
    private static String ENTITYNUMBER = "entitynumber";

    /**
     * 给导入模板添加字段，以description字段为样板复制
     */
    @Override
    public void  addFieldIntoImportTemplate(String fieldName,String ismustinput,String isimport){
        HRBaseServiceHelper templateHelper = new HRBaseServiceHelper("bos_importtemplate");
        QFilter filter = new QFilter("bizobject", "=", "hbpm_stposition");
        filter.and(new QFilter("templatetype", "=", "IMPT"));
        // Only templates whose business object is hbpm_stposition and whose template type is IMPT
        // are loaded.
        DynamicObject[] dys = templateHelper.loadDynamicObjectArray(filter.toArray());
        int entrySize = Arrays.stream(dys).mapToInt(dy -> dy.getDynamicObjectCollection("treeentryentity").size()).sum();
        int index = 0;
        // IDs are drawn in one batch sized as templates times total rows, e.g. 2 templates with 10
        // and 12 rows give 2 × 22 = 44 ids; since each template gets at most one new row, index
        // stays below the template count.
        long[] ids = ID.genLongIds(dys.length * entrySize);
        for (DynamicObject importTemplate : dys) {
            DynamicObjectCollection treeentryentity = importTemplate.getDynamicObjectCollection("treeentryentity");
            // A template that already has a row keyed by fieldName is left unchanged, so repeated
            // calls do not add duplicates.
            boolean exist = treeentryentity.stream().map(dy -> dy.getString(ENTITYNUMBER)).anyMatch(field -> field.equals(fieldName));
            if(exist){
                continue;
            }
            DynamicObjectType dynamicObjectType = treeentryentity.getDynamicObjectType();
            for (DynamicObject entityField : treeentryentity) {
                DynamicObject dy = new DynamicObject(dynamicObjectType);
                // Only the "description" row serves as the model; a template without one gets no
                // new row, and the break stops after the first match.
                if("description".equals(entityField.getString(ENTITYNUMBER))){
                    HRDynamicObjectUtils.copy(entityField,dy);
                    dy.set("id",ids[index++]);
                    dy.set(ENTITYNUMBER,fieldName);
                    dy.set("ismustinput",ismustinput);
                    dy.set("isimport",isimport);
                    // The new row is ordered right after the model row, e.g. a description row at
                    // seq 7 yields seq 8; other rows keep their existing seq.
                    dy.set(SEQ,entityField.getInt("seq")+1);
                    treeentryentity.add(dy);
                    break;
                }
            }
        }
        // Every loaded template is passed to save, including the ones skipped above.
        templateHelper.save(dys);
    }

    /**
     * 给初始化导入模板添加字段，以description字段为样板复制
     */
    @Override
    public void  addFieldIntoInitImportTemplate(String fieldName,String entityname,String ismustinput,String isimport){
        HRBaseServiceHelper templateHelper = new HRBaseServiceHelper("hric_initinducttp");
        QFilter filter = new QFilter("entityobjscope", "=", "hbpm_stpositioninit");
        // Unlike the standard import, templates here are selected only by their entity scope, with
        // no template type filter.
        DynamicObject[] dys = templateHelper.loadDynamicObjectArray(filter.toArray());
        int entrySize = Arrays.stream(dys).mapToInt(dy -> dy.getDynamicObjectCollection("treeentryentity").size()).sum();
        int index = 0;
        long[] ids = ID.genLongIds(dys.length * entrySize);
        for (DynamicObject initImportTemplate : dys) {
            DynamicObjectCollection treeentryentity = initImportTemplate.getDynamicObjectCollection("treeentryentity");
            boolean exist = treeentryentity.stream().map(dy -> dy.getString(ENTITYNUMBER)).anyMatch(field -> field.equals(fieldName));
            if(exist){
                continue;
            }
            DynamicObjectType dynamicObjectType = treeentryentity.getDynamicObjectType();
            for (DynamicObject entityField : treeentryentity) {
                DynamicObject dy = new DynamicObject(dynamicObjectType);
                if("description".equals(entityField.getString(ENTITYNUMBER))){
                    HRDynamicObjectUtils.copy(entityField,dy);
                    dy.set("id",ids[index++]);
                    dy.set(ENTITYNUMBER,fieldName);
                    // Besides the shared fields, the init template row also gets numberalias, set
                    // to the same key, and entityname from the caller.
                    dy.set("numberalias",fieldName);
                    dy.set("entityname",entityname);
                    dy.set("ismustinput",ismustinput);
                    dy.set("isimport",isimport);
                    dy.set(SEQ,entityField.getInt("seq")+1);
                    treeentryentity.add(dy);
                    break;
                }
            }
        }
        templateHelper.save(dys);
    }
}
