/*
 * Fetches haos_changetrandetail rows for a set of sub-scene ids through the inherited
 * serviceHelper, and is reached through a lazily built singleton.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

/**
 * haos_changetrandetail - 场景子明细仓储
 *
 */
public class ChangeTranDetailRepository extends HAOSBaseRepository {
    private ChangeTranDetailRepository() {
        super("haos_changetrandetail");
    }

    private static class Instance {
        private static ChangeTranDetailRepository INSTANCE = new ChangeTranDetailRepository();
    }

    public static ChangeTranDetailRepository getInstance() {
        return ChangeTranDetailRepository.Instance.INSTANCE;
    }

    /**
     * 根据场景子项ID集合获取场景子明细
     */
    public DynamicObject[] queryOriginalArrayBySubScene(String selectFields, Set<Long> subSceneIdSet) {
        // Filters on the fbasedataid path under changescenesub rather than on changescenesub
        // itself. No status or version condition is added, so every matching row returns.
        QFilter subSceneFilter = new QFilter("changescenesub.fbasedataid", QCP.in, subSceneIdSet);
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{subSceneFilter});
    }

}
