/*
 * Builds the save-version parameters for admin org history entities and supplies shared helpers
 * such as the default end date and the ignored multilingual key. First version ids reach the
 * builder through a thread-local: code on the same thread sets FIRST_VERSION_IDS, and the next
 * getHisVersionParam call takes and clears it, so setting must come right before building.
 * FIRST_VERSION_IDS_MAP is only declared here; this class neither reads nor clears it.
 */
package kd.hr.haos.business.service.adminorg;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

/**
 * 行政组织历史模型入参工具
 */
public class AdminOrgHisDynamicUtils {

    /**
     * 新增业务对象的首个版本id，与下一次构造的入参数据按下标对应（仅用于该次，取用后清除）
     */
    public static final ThreadLocal<long[]> FIRST_VERSION_IDS = new ThreadLocal<>();

    /**
     * 新增业务对象 boid 对应其首个版本id
     */
    public static final ThreadLocal<Map<Long, Long>> FIRST_VERSION_IDS_MAP = new ThreadLocal<>();

    /**
     * 复制数据时不复制的多语言属性
     */
    private static final Set<String> MULTI_LANGUAGE_IGNORE_KEY = Collections.singleton("multilanguagetext");

    /**
     * Single shared instance; the class keeps no instance state.
     */
    private static final AdminOrgHisDynamicUtils INSTANCE = new AdminOrgHisDynamicUtils();

    private AdminOrgHisDynamicUtils() {
    }

    public static AdminOrgHisDynamicUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 版本的默认失效日期
     */
    public static Date getDefaultBsled() {
        // Takes the far-future end date from the history date service.
        return HisEffDateCommonService.getInstance().getDate2999(null);
    }

    /**
     * Same as the full overload, with no customized field values.
     */
    public HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns, String entityNumber, boolean isAtomicTrans) {
        return getHisVersionParam(hisDyns, entityNumber, isAtomicTrans, null);
    }

    /**
     * 构造保存版本的入参；已设置的首个版本id（数量与数据一致时）一并传入，并从线程中清除
     *
     * @param customizedFieldValues 按下标对应各数据首个版本的自定义字段值
     */
    public HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns, String entityNumber, boolean isAtomicTrans,
                                                List<Map<String, Object>> customizedFieldValues) {
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setEntityNumber(entityNumber);
        hisVersionParamBo.setAtomicTrans(isAtomicTrans);
        hisVersionParamBo.setHisDyns(hisDyns);
        // The ids are read and removed before the length check, so ids that do not fit are still
        // dropped and cannot reach a later call on the same thread.
        long[] firstVersionIds = FIRST_VERSION_IDS.get();
        FIRST_VERSION_IDS.remove();
        // Ids match hisDyns by index, so they are used only when the counts agree; 3 ids for 2
        // objects are discarded and the versions get no preset first ids.
        if (firstVersionIds != null && hisDyns != null && firstVersionIds.length == hisDyns.length) {
            hisVersionParamBo.setFirstVersionIds(firstVersionIds);
        }
        hisVersionParamBo.setCustomizedFieldValues(customizedFieldValues);
        return hisVersionParamBo;
    }

    /**
     * Returns an immutable set; adding to it throws.
     */
    public Set<String> getMultiLanguageIgnoreKey() {
        return MULTI_LANGUAGE_IGNORE_KEY;
    }
}
