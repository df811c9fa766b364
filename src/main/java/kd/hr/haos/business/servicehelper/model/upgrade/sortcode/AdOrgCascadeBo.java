/*
 * An aggregate root holding one list of sort-code parts and an integer position. The CascadeBo
 * base reaches the parts through a single accessor function. getParamMap publishes the position
 * under the key index, which SortCodePartBo.followParent reads to build a child's sort code. clone
 * copies the root and gives it a fresh list of cloned parts.
 */
package kd.hr.haos.business.servicehelper.model.upgrade.sortcode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * @title: AdOrgCascadeBo
 * @description: 操作单个行政组织聚合根
 */
public class AdOrgCascadeBo extends CascadeBo {

    /**
     * Copied into the parameter map only when getParamMap first runs, so calling setIndex
     * afterwards does not change the published value.
     */
    private int index;
    /**
     * 聚合部分
     */
    private List<SortCodePartBo> sortCodePartBoList;
    private Map<String, Object> paramMap;

    @Override
    public List<Function<CascadeBo, List<? extends PartBo>>> getPartCascadeBoFunctionList() {
        // The cast throws ClassCastException for any other CascadeBo type. The function returns
        // the live list, which stays null until setSortCodePartBoList is called.
        return Collections.singletonList(adCascadeBo -> {
            AdOrgCascadeBo adOrgCascadeBo = (AdOrgCascadeBo) adCascadeBo;
            return adOrgCascadeBo.getSortCodePartBoList();
        });
    }

    @Override
    public Map<String, Object> getParamMap() {
        // Lazy creation captures index at the first call; the same map is returned on every later
        // call.
        if (this.paramMap == null) {
            this.paramMap = new HashMap<>();
            this.paramMap.put("index", this.index);
        }
        return paramMap;
    }

    /**
     * 拷贝
     */
    @Override
    public CascadeBo clone() throws CloneNotSupportedException {
        AdOrgCascadeBo clone = (AdOrgCascadeBo) super.clone();
        // The part list must already be set, or the stream call throws NullPointerException. The
        // checked clone exception is rethrown unchecked because the lambda cannot throw it.
        List<SortCodePartBo> sortCodePartBoList = this.getSortCodePartBoList().stream()
                .map(sortCodePartBo -> {
                    try {
                        return (SortCodePartBo) sortCodePartBo.clone();
                    } catch (CloneNotSupportedException e) {
                        throw new RuntimeException("AdOrgCascadeBo: partBo must override clone method");
                    }
                }).collect(Collectors.toList());
        clone.setSortCodePartBoList(sortCodePartBoList);
        return clone;
    }

    public List<SortCodePartBo> getSortCodePartBoList() {
        return sortCodePartBoList;
    }

    public void setSortCodePartBoList(List<SortCodePartBo> sortCodePartBoList) {
        this.sortCodePartBoList = sortCodePartBoList;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
