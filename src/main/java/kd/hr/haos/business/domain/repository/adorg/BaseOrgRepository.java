/*
 * Reads bos_adminorg_structure rows with a fixed list of structure and org fields, for whatever
 * filters the caller passes.
 */
package kd.hr.haos.business.domain.repository.adorg;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

/**
 * bos_adminorg_structure - 基础组织数据仓储
 *
 */
public class BaseOrgRepository extends HAOSBaseRepository {
    /**
     * The constructor is public, so callers can create instances besides the one returned by
     * getInstance.
     */
    public BaseOrgRepository() {
        super("bos_adminorg_structure");
    }

    private static class BaseOrgInstance {
        private static BaseOrgRepository INSTANCE = new BaseOrgRepository();
    }

    public static BaseOrgRepository getInstance() {
        return BaseOrgInstance.INSTANCE;
    }

    /**
     *
     * 获取基础OrgStruct对象集合
     *
     * @return 基础OrgStruct对象集合
     * @param filters 查询条件
     */
    public DynamicObjectCollection getBaseOrgStructColl(QFilter[] filters) {
        // The select list is fixed: callers choose rows only through filters, and fields outside
        // this list are not read.
        String selectFields =
                "id, org.id, org.name, org.number, longnumber,fullname, org.orgpattern.number, org.orgpattern.name, parent, startdate,isfreeze";
        return serviceHelper.queryOriginalCollection(selectFields, filters);
    }

}
