/*
 * Declares lookup of project team version information, grouped by team id.
 */
package kd.hr.haos.business.application.projectgroup;

import java.util.List;
import java.util.Map;

public interface IProjectTeamApplication {
    /**
     * 查询项目班组版本信息
     * @param projectTeamIds 项目班组ID
     * @return 按项目班组ID分组的版本信息
     */
    Map<Long, Map<String, Map<String, Object>>> getProjectTeamVersionInfoById(List<Long> projectTeamIds);
}
