/*
 * Reads and saves haos_muldimendetailhis through the inherited serviceHelper, with one instance
 * from a holder class. queryArray returns only the selected fields, while loadById and loadAllDyn
 * load full objects.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;

/**
 * 多维度明细历史数据层
 **/
public class MuldimDetailHisRepository extends HAOSBaseRepository {

    public MuldimDetailHisRepository() {
        super("haos_muldimendetailhis");
    }

    private static class StaffMuldimDetailHisInstance {
        private static MuldimDetailHisRepository INSTANCE = new MuldimDetailHisRepository();
    }

    public static MuldimDetailHisRepository getInstance() {
        return StaffMuldimDetailHisInstance.INSTANCE;
    }

    public DynamicObject[] queryArray(final String selectField, final QFilter[] filters) {
        return this.serviceHelper.query(selectField, filters);
    }

    /**
     * 根据ID查询详情
     *
     * @param idList id列表
     * @return DynamicObject[]
     */
    public DynamicObject[] loadById(final List<Long> idList) {
        // QCP.in is the same "in" comparison as the string form used elsewhere.
        final QFilter idFilter = new QFilter("id", QCP.in, idList);
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
    }

    /**
     * 查询所有动态对象
     *
     * @return DynamicObject[]
     */
    public DynamicObject[] loadAllDyn() {
        // The 1 = 1 filter matches every row, so the whole table is loaded.
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[] {QFilterHelper.create1Equals1Filter()});
    }

    @Override
    public void save(final DynamicObject[] dynArr) {
        this.serviceHelper.save(dynArr);
    }
}
