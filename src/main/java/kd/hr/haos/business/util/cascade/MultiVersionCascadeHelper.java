/*
 * Builds a MultiVersionTree from the given versions, runs its traversal and returns the changed
 * parts per bo; each call uses a fresh tree, so no state carries over between calls.
 */
package kd.hr.haos.business.util.cascade;

import java.util.List;

import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.CascadeResult;

/**
 * 多版本级联计算
 */
public class MultiVersionCascadeHelper {

    private MultiVersionCascadeHelper() {
    }

    public static CascadeResult getCascadeResult(List<CascadeBo> cascadeBoList) {
        MultiVersionTree multiVersionTree = MultiVersionTree.create(cascadeBoList);
        multiVersionTree.traverse();
        return multiVersionTree.getResult();
    }
}
