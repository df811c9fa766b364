/*
 * Collects one organization's cascade parts in two lists, structure parts and OT structure parts,
 * and exposes both to the CascadeBo base through accessor functions. Callers fill the lists with
 * addStructPartBo and addOtStructPartBo, and put named values with setParam. getParamMap returns
 * that same live map. clone gives the copy new lists of cloned parts, and a part that cannot be
 * cloned raises KDBizException.
 */
package kd.hr.haos.business.servicehelper.model.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * @title: AdminOrgCascadeBo
 * @description: 单个组织级联汇总
 */
public class AdminOrgCascadeBo extends CascadeBo {

    /**
     * 聚合部分
     */
    private List<StructPartBo> structPartBoList = new ArrayList<>(16);
    private List<OTStructPartBo> otStructPartBoList = new ArrayList<>(16);

    @Override
    public List<Function<CascadeBo, List<? extends PartBo>>> getPartCascadeBoFunctionList() {
        // A new list is built on each call, with struct parts first and OT parts second. Each
        // function casts its argument, so any CascadeBo that is not an AdminOrgCascadeBo throws
        // ClassCastException. Each function returns that object's live list, not a copy.
        List<Function<CascadeBo, List<? extends PartBo>>> list = new ArrayList<>(2);
        list.add(adCascadeBo -> ((AdminOrgCascadeBo) adCascadeBo).structPartBoList);
        list.add(adCascadeBo -> ((AdminOrgCascadeBo) adCascadeBo).otStructPartBoList);
        return list;
    }

    @Override
    public CascadeBo clone() throws CloneNotSupportedException {
        AdminOrgCascadeBo clone = (AdminOrgCascadeBo) super.clone();

        // Reassigning both lists gives the clone separate part objects, so editing a part in the
        // clone leaves this instance's parts as they were.
        clone.structPartBoList = this.structPartBoList.stream()
                .map(this::structPartBoClone)
                .collect(Collectors.toList());
        clone.otStructPartBoList = this.otStructPartBoList.stream()
                .map(this::otStructPartBoClone)
                .collect(Collectors.toList());
        return clone;
    }

    /**
     * Wraps the checked exception because a stream map step cannot throw checked exceptions.
     */
    private StructPartBo structPartBoClone(StructPartBo structPartBo) {
        try {
            return (StructPartBo) structPartBo.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException("AdminOrgCascadeBo: partBo must override clone method");
        }
    }

    private OTStructPartBo otStructPartBoClone(OTStructPartBo otStructPartBo) {
        try {
            return (OTStructPartBo) otStructPartBo.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException("AdminOrgCascadeBo: partBo must override clone method");
        }
    }

    private final Map<String, Object> paramMap = new HashMap<>(2);

    @Override
    public Map<String, Object> getParamMap() {

        return paramMap;
    }

    public void setParam(String id, Object value) {
        this.paramMap.put(id, value);
    }

    public void addStructPartBo(StructPartBo structPartBo) {
        this.structPartBoList.add(structPartBo);
    }

    public void addOtStructPartBo(OTStructPartBo otStructPartBo) {
        this.otStructPartBoList.add(otStructPartBo);
    }

}
