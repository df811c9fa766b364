/*
 * Immutable holder for a project team operation type string.
 */
package kd.hr.haos.common.model.prj;

/**
 * 项目团队操作参数
 */
public class OpParam {
    private String opType;

    public OpParam(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }
}
