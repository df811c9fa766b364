package kd.hr.haos.business.domain.service.position;

/**
 * 岗位导入模板字段维护
 */
public interface IStPositionTemplateService {

    /**
     * 给岗位导入模板添加字段
     */
    void addFieldIntoImportTemplate(String fieldName, String ismustinput, String isimport);

    /**
     * 给岗位初始化导入模板添加字段
     */
    void addFieldIntoInitImportTemplate(String fieldName, String entityname, String ismustinput, String isimport);
}
