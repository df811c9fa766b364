/*
 * Detects cycles in a list of CycleCheckBo records by handing them to a CycleCheckTree and timing
 * each run with TimeLogger. Every check builds a fresh tree from its input, traverses it, and then
 * reads the result back from that same tree, so create, traverse and getResult run in that order.
 * The traversal starts either from the whole list or from given start ids. checkWithType splits
 * the records by relation type id and runs the start-point check once per group.
 */
package kd.hr.haos.business.service.orgteam;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.business.util.cascade.CycleCheckTree;
import kd.hr.haos.common.model.cascade.CycleCheckBo;
import kd.hr.haos.common.model.cascade.CycleCheckBoWithType;
import kd.hr.haos.common.model.cascade.CycleCheckResult;
import kd.hr.haos.common.model.cascade.CycleCheckResultWithType;

/**
 * @Description 循环检测器
 */
public class CycleChecker {
    /**
     * 对全部数据进行循环校验
     */
    public CycleCheckResult check(List<CycleCheckBo> cycleCheckBoList) {
        TimeLogger timeLogger = TimeLogger.create();
        timeLogger.start();
        CycleCheckTree cycleCheckTree = CycleCheckTree.create(cycleCheckBoList);
        cycleCheckTree.traverse();
        // The result is read only after traverse has run on this tree.
        CycleCheckResult result = cycleCheckTree.getResult();
        timeLogger.check("CycleChecker");
        return result;
    }

    /**
     * 从指定的起点进行循环校验
     */
    public CycleCheckResult check(List<? extends CycleCheckBo> cycleCheckBoList, List<Long> startBoList) {
        TimeLogger timeLogger = TimeLogger.create();
        timeLogger.start();
        CycleCheckTree cycleCheckTree = CycleCheckTree.create(cycleCheckBoList);
        // Unlike the single-argument check, traversal here is seeded with startBoList.
        cycleCheckTree.traverse(startBoList);
        timeLogger.check("CycleChecker");
        return cycleCheckTree.getResult();
    }

    /**
     * 按关系类型分组后分别进行循环校验
     */
    public List<CycleCheckResultWithType> checkWithType(List<CycleCheckBoWithType> cycleCheckBoWithTypeList, List<Long> startBoList) {
        TimeLogger timeLogger = TimeLogger.create();
        timeLogger.start();
        // 按关系类型分组
        Map<Long, List<CycleCheckBoWithType>> relTypeVsCycleCheckBoList = cycleCheckBoWithTypeList.stream()
                .collect(Collectors.groupingBy(CycleCheckBoWithType::getRelTypeId));
        // Each relation type is checked on its own tree with the same startBoList, so links of
        // different types are never combined into one cycle. The output holds one entry per
        // distinct relTypeId, and an empty input list gives an empty result. A null relTypeId
        // makes groupingBy throw a NullPointerException.
        List<CycleCheckResultWithType> result = relTypeVsCycleCheckBoList.entrySet().stream()
                .map(entry -> {
                    // 正式校验
                    CycleCheckResult cycleCheckResult = check(entry.getValue(), startBoList);
                    return new CycleCheckResultWithType(cycleCheckResult, entry.getKey());
                })
                .collect(Collectors.toList());
        timeLogger.check("CycleChecker");
        return result;
    }

}
