/*
 * Finds cycles among business ids linked to their parents. create builds the id-to-parents map;
 * traverse walks parent links depth first from each start id and adds each cycle it meets to the
 * result that getResult returns. The done set survives across traverse calls, so a node finished
 * once is never walked or reported again.
 */
package kd.hr.haos.business.util.cascade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.haos.common.model.cascade.CycleCheckBo;
import kd.hr.haos.common.model.cascade.CycleCheckResult;

/**
 * 沿上级链接遍历的循环检测树
 */
public class CycleCheckTree {

    // 业务ID -> 上级业务ID
    private final Map<Long, Set<Long>> boVsParents = new HashMap<>(16);

    private final CycleCheckResult result = new CycleCheckResult();

    // 已确认无环或已报告环的节点
    private final Set<Long> done = new HashSet<>(16);

    private CycleCheckTree() {
    }

    public static CycleCheckTree create(List<? extends CycleCheckBo> cycleCheckBoList) {
        CycleCheckTree tree = new CycleCheckTree();
        for (CycleCheckBo bo : cycleCheckBoList) {
            // Each bo gets an entry even without a parent, so the no-argument traverse starts from
            // it; a null or 0 parent counts as none.
            Set<Long> parents = tree.boVsParents.computeIfAbsent(bo.getBo(), key -> new LinkedHashSet<>());
            if (bo.getParentBo() != null && bo.getParentBo() != 0L) {
                parents.add(bo.getParentBo());
            }
        }
        return tree;
    }

    public void traverse() {
        traverse(new ArrayList<>(boVsParents.keySet()));
    }

    public void traverse(List<Long> startBoList) {
        for (Long start : startBoList) {
            visit(start, new LinkedHashSet<>());
        }
    }

    private void visit(Long bo, LinkedHashSet<Long> path) {
        if (done.contains(bo)) {
            return;
        }
        if (path.contains(bo)) {
            // The path is kept in walk order, so the cycle runs from bo's first occurrence to the
            // end: path X, A, B, C meeting A again gives A, B, C.
            List<Long> cycle = new ArrayList<>();
            boolean in = false;
            for (Long node : path) {
                in = in || node.equals(bo);
                if (in) {
                    cycle.add(node);
                }
            }
            result.addCycle(cycle);
            return;
        }
        path.add(bo);
        for (Long parent : boVsParents.getOrDefault(bo, new HashSet<>())) {
            visit(parent, path);
        }
        path.remove(bo);
        done.add(bo);
    }

    public CycleCheckResult getResult() {
        return result;
    }
}
