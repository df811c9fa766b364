/*
 * Names the entity haos_structproject for HAOSBaseRepository and adds no methods of its own,
 * offering a shared instance through getInstance.
 */
package kd.hr.haos.business.domain.repository.structproject;

import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

/**
 * 结构项目数据访问
 */
public class StructProjectRepository extends HAOSBaseRepository {

    private static class StructProjectInstance {
        private static StructProjectRepository INSTANCE = new StructProjectRepository();
    }

    public static StructProjectRepository getInstance() {
        return StructProjectInstance.INSTANCE;
    }

    public StructProjectRepository() {
        super("haos_structproject");
    }
}
