/*
 * Queries on project-team structure: the root team of a team id, whether a team is a root, and an
 * int code for the change between two versions.
 */
package kd.hr.haos.business.service.projectgroup.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface IProjectInfoService {

    /******************************项目结构部分***********************************/

    long findRootProjectTeam(long id);
    boolean isRootProjectTeam(DynamicObject hosProjTeamId);
    int getChangeType(DynamicObject oldProjectTeam, DynamicObject newProjectTeam);

}
