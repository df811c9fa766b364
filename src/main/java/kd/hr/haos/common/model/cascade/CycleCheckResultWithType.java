/*
 * Immutable pairing of a cycle check result with the relation type id it was computed for; the
 * result object itself stays mutable.
 */
package kd.hr.haos.common.model.cascade;

/**
 * 某关系类型的循环校验结果
 */
public class CycleCheckResultWithType {

    private final CycleCheckResult cycleCheckResult;

    private final Long relTypeId;

    public CycleCheckResultWithType(CycleCheckResult cycleCheckResult, Long relTypeId) {
        this.cycleCheckResult = cycleCheckResult;
        this.relTypeId = relTypeId;
    }

    public CycleCheckResult getCycleCheckResult() {
        return cycleCheckResult;
    }

    public Long getRelTypeId() {
        return relTypeId;
    }
}
