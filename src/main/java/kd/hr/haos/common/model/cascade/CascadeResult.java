/*
 * Holds the changed parts of each bo; MultiVersionTree puts only bos that have changes, so get
 * returns null for any other bo.
 */
package kd.hr.haos.common.model.cascade;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 级联结果：bo 对应其发生变化的部分
 */
public class CascadeResult {

    /**
     * LinkedHashMap keeps the order in which bos were put, which foreach and the returned map
     * follow.
     */
    private final Map<Long, List<PartBo>> boVsPartCascadeBo = new LinkedHashMap<>();

    public Map<Long, List<PartBo>> getBoVsPartCascadeBo() {
        return boVsPartCascadeBo;
    }

    public List<PartBo> get(Long bo) {
        return boVsPartCascadeBo.get(bo);
    }

    public void put(Long bo, List<PartBo> partBoList) {
        boVsPartCascadeBo.put(bo, partBoList);
    }

    public void foreach(BiConsumer<Long, List<PartBo>> consumer) {
        boVsPartCascadeBo.forEach(consumer);
    }
}
