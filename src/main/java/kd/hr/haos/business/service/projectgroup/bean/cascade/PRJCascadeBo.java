/*
 * Cascade aggregate for one project team or parent org over one version range, holding its
 * PRJMasterBo parts. The shared cascade code reaches the parts through the accessor function list
 * and gets the param map, whose single entry is this aggregate's bo, for use in followParent.
 */
package kd.hr.haos.business.service.projectgroup.bean.cascade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * 项目团队级联聚合：项目团队（或其上级组织）一个版本区间内的主数据部分
 */
public class PRJCascadeBo extends CascadeBo {

    private List<PRJMasterBo> prjMasterBoList = new ArrayList<>(1);

    @Override
    public List<Function<CascadeBo, List<? extends PartBo>>> getPartCascadeBoFunctionList() {
        List<Function<CascadeBo, List<? extends PartBo>>> list = new ArrayList<>(1);
        // The cast requires that this function is applied only to PRJCascadeBo instances.
        list.add(cascadeBo -> ((PRJCascadeBo) cascadeBo).prjMasterBoList);
        return list;
    }

    @Override
    public Map<String, Object> getParamMap() {
        return Collections.singletonMap(PRJMasterBo.PARAM_BO, getBo());
    }

    public List<PRJMasterBo> getPrjMasterBoList() {
        return prjMasterBoList;
    }

    @Override
    public CascadeBo clone() throws CloneNotSupportedException {
        // The part list is rebuilt from cloned parts, so changing a part of the copy does not
        // change this aggregate's parts.
        PRJCascadeBo clone = (PRJCascadeBo) super.clone();
        clone.prjMasterBoList = new ArrayList<>(prjMasterBoList.size());
        for (PRJMasterBo prjMasterBo : prjMasterBoList) {
            clone.prjMasterBoList.add(prjMasterBo.clone());
        }
        return clone;
    }
}
