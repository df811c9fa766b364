/*
 * Immutable bundle passed to PartBo.followParent: MultiVersionTree fills it with the overlapping
 * parent part, the child part being recomputed, and the child piece's follow parameters.
 */
package kd.hr.haos.common.model.cascade;

import java.util.Map;

/**
 * 子部分跟随父部分时的入参
 */
public class FollowModel {

    private final PartBo parent;
    private final PartBo child;
    private final Map<String, Object> paramMap;

    public FollowModel(PartBo parent, PartBo child, Map<String, Object> paramMap) {
        this.parent = parent;
        this.child = child;
        this.paramMap = paramMap;
    }

    public PartBo getParent() {
        return parent;
    }

    public PartBo getChild() {
        return child;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
