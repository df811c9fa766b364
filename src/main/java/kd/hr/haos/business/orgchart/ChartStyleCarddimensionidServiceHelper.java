/*
 * Upgrades chart style schemes by copying each scheme's card dimension id into carddimensionid
 * where that field is still empty, then writes back only the changed schemes in one update.
 */
package kd.hr.haos.business.orgchart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 图形配置方案数据升级：卡片维度字段（carddimensionid）按方案的卡片维度（carddimension）补齐
 */
public class ChartStyleCarddimensionidServiceHelper {

    private static final Log LOG = LogFactory.getLog(ChartStyleCarddimensionidServiceHelper.class);

    /**
     * 图形配置方案
     */
    private static final String CHART_STYLE = "homs_chartstyle";

    /**
     * Only a static method is offered, so no instances are created.
     */
    private ChartStyleCarddimensionidServiceHelper() {
    }

    /**
     * 更新图形配置方案卡片维度字段：只处理卡片维度已设置、卡片维度字段为空的方案
     */
    public static void updateChartStleCarddimensionid() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(CHART_STYLE);
        // Loads whole scheme objects, all at once, for schemes whose card dimension is set.
        DynamicObject[] chartStyles = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("carddimension", "!=", 0L)});
        List<DynamicObject> updateList = new ArrayList<>(chartStyles.length);
        for (DynamicObject chartStyle : chartStyles) {
            // Skips schemes that already have a value, so running the upgrade again changes
            // nothing.
            if (chartStyle.getLong("carddimensionid") == 0L && chartStyle.getLong("carddimension.id") != 0L) {
                chartStyle.set("carddimensionid", chartStyle.getLong("carddimension.id"));
                updateList.add(chartStyle);
            }
        }
        LOG.info("ChartStyleCarddimensionidServiceHelper update size: {}", updateList.size());
        // No save call when nothing changed.
        if (!updateList.isEmpty()) {
            helper.update(updateList.toArray(new DynamicObject[0]));
        }
    }
}
