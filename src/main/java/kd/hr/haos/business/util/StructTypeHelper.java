/*
 * Fetches a structure project's root team structure through the custom team structure repository.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamStructRepository;

/**
 * 结构类型帮助类
 */
public class StructTypeHelper {

    /**
     * 结构项当前的根组织团队结构（haos_customotstruct），不存在时返回null
     */
    public static DynamicObject getRootOrgTeamStruct(long structProjectId) {
        // The first argument is passed as null; the project id is the only value supplied.
        return CustomOrgTeamStructRepository.getRepository().getRootOrgTeamStruct(null, structProjectId);
    }
}
