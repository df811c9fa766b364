/*
 * Declares operations on custom org teams, taking team objects or team boids, with flags that
 * choose whether the linked org team is affected too.
 */
package kd.hr.haos.business.domain.service.orgteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.impl.orgteam.CustomOrgTeamServiceImpl;

/**
 * 自定义组织团队领域服务
 */
public interface ICustomOrgTeamService {

    /**
     * Creates a new implementation object on each call; no instance is shared.
     */
    static ICustomOrgTeamService getInstance() {
        return new CustomOrgTeamServiceImpl();
    }

    // 新增
    void add(List<DynamicObject> orgTeams);

    // 变更
    void change(List<DynamicObject> orgTeams);

    // 启用
    void enable(List<Long> orgTeamBoIds);

    // 停用
    void disable(List<Long> orgTeamBoIds);

    // 删除(连同组织团队)
    void delete(List<Long> orgTeamBoIds);

    // 删除，deleteOrgTeam 为 true 时连同组织团队一起删除
    void delete(List<Long> orgTeamBoIds, boolean deleteOrgTeam);

    // 启用/停用，disableOrEnableOrgTeam 为 true 时连同组织团队一起
    void disableOrEnable(List<Long> orgTeamBoIds, boolean disable, boolean disableOrEnableOrgTeam);
}
