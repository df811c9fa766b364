/*
 * Cascade node for one org team in the multi-version tree. Besides what CascadeBo holds, it
 * carries the team's structure parts and a parameter map with its structure number.
 * getPartCascadeBoFunctionList hands the structure parts to the cascade logic, and clone copies
 * both the map and the part list so changes to a cloned node's map or parts leave the original
 * alone.
 */
package kd.hr.haos.business.service.orgteam.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * 组织团队级联聚合：团队在区间内的上级及其结构部分
 */
public class OtCascadeBo extends CascadeBo {

    private List<OtStructBo> otStructBoList = new ArrayList<>(4);

    private Map<String, Object> paramMap = new HashMap<>(2);

    @Override
    public List<Function<CascadeBo, List<? extends PartBo>>> getPartCascadeBoFunctionList() {
        List<Function<CascadeBo, List<? extends PartBo>>> list = new ArrayList<>(1);
        // The cast expects the cascade to pass OtCascadeBo nodes, and it returns the node's live
        // list, not a copy.
        list.add(cascadeBo -> ((OtCascadeBo) cascadeBo).otStructBoList);
        return list;
    }

    @Override
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /**
     * Stored in paramMap under "structnumber"; toCascadeBo sets it to the last segment of the long
     * number.
     */
    public void setStructNumber(String structNumber) {
        paramMap.put("structnumber", structNumber);
    }

    public List<OtStructBo> getOtStructBoList() {
        return otStructBoList;
    }

    public void setOtStructBoList(List<OtStructBo> otStructBoList) {
        this.otStructBoList = otStructBoList;
    }

    @Override
    public CascadeBo clone() throws CloneNotSupportedException {
        OtCascadeBo clone = (OtCascadeBo) super.clone();
        clone.paramMap = new HashMap<>(this.paramMap);
        // Each part is rebuilt from its vid, range, long number and parent id, so setting fields
        // on a cloned part leaves the original part unchanged.
        clone.otStructBoList = this.otStructBoList.stream().map(otStructBo -> {
            OtStructBo copy = new OtStructBo();
            copy.setVid(otStructBo.getVid());
            copy.setEffectRange(otStructBo.getEffectRange());
            copy.setSLN(otStructBo.getSLN());
            copy.setParentBoId(otStructBo.getParentBoId());
            return copy;
        }).collect(Collectors.toList());
        return clone;
    }
}
