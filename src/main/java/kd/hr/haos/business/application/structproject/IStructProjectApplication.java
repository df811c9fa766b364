/*
 * Declares structure project operations. These cover configuration queries for an entity type,
 * field and classification, either single or batched, and structure lookups by project ids, date,
 * organization and level, including the root of a project. They also cover handling of new,
 * changed, enabled and deleted structure project records.
 */
package kd.hr.haos.business.application.structproject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * isRootOrgMaintain returns the Boolean wrapper, so by the language the result may be null and
 * callers should not unbox it blindly.
 */
public interface IStructProjectApplication {
    // 查询机构项目配置
    List<Map<String, Object>> queryStructProConfig(String entityType, String propKey, Long otClassifyId);

    // 查询机构项目配置
    List<Map<String, Object>> queryStructProConfig(String entityType, String propKey, Long otClassifyId, String extParam);

    // 批量查询机构项目配置
    List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, Object>> queryParams);

    // 根据机构项目ID查询机构信息
    Map<String, Map<String, Object>> queryStructInfoByProId(List<Long> structProjectIds, Date date, Long orgId, boolean flag);

    // 根据机构项目ID和层级查询机构信息
    Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(List<Long> structProjectIds, Date date, Long orgId, Integer level);

    // 根据机构项目ID查询机构项目信息
    Map<String, Map<String, Object>> queryStructProjectById(List<Long> structProjectIds);

    // 处理机构项目变动
    void doWithStructModify(DynamicObject structProject);

    // 处理机构项目新增
    void doWithAddNew(DynamicObject structProject);

    // 判断根组织是否维护
    Boolean isRootOrgMaintain(DynamicObject structProject);

    // 处理机构项目启用
    void doWithEnable(DynamicObject[] structProjects);

    // 处理机构项目删除
    void doWithDelete(DynamicObject[] structProjects);

    // 获取机构项目下根组织
    Map<String, Object> queryRootByStructId(Long structProjectId, Date date);
}
