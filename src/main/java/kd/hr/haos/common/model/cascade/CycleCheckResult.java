/*
 * Collects cycles in the order found; isHasCycle is true once any cycle is added, and getCycleList
 * returns the live list.
 */
package kd.hr.haos.common.model.cascade;

import java.util.ArrayList;
import java.util.List;

/**
 * 循环校验结果：发现的每个环(按上级方向排列的业务ID)
 */
public class CycleCheckResult {

    private final List<List<Long>> cycleList = new ArrayList<>();

    public boolean isHasCycle() {
        return !cycleList.isEmpty();
    }

    public List<List<Long>> getCycleList() {
        return cycleList;
    }

    public void addCycle(List<Long> cycle) {
        cycleList.add(cycle);
    }
}
