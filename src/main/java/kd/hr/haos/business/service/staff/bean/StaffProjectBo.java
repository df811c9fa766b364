/*
 * Holds a staff project's control strategy and elastic settings, its dimension rows, and two unity
 * flags that callers set. Of the four constructors, only the full one passes the dimension rows
 * through removeMultiDataId. The dimensions-only constructor stores the collection exactly as
 * given, and the other two leave it null. getStaffDimensionIds computes the dimension ids on first
 * call and caches them.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.haos.business.service.staff.service.StaffCommonService;

public class StaffProjectBo {

    /**
     * The strategy and elastic fields are typed Object, so callers must cast them to the type they
     * expect.
     */
    private Object controlStrategy; //管控策略
    private Object elasticControl; //弹性控制（上或下弹性）
    private Object elasticCount; //弹性数
    private boolean unityStaffDimension;//同一编制月度项目中，编制维度是否一致
    /**
     * Both unity flags default to false and change only through their setters.
     */
    private boolean unityControlMode;
    private Set<Long> dimensionIds;

    private DynamicObjectCollection staffDimensions;//编制维度

    public StaffProjectBo(Object controlStrategy, Object elasticControl, Object elasticCount, DynamicObjectCollection staffDimensions) {
        this.controlStrategy = controlStrategy;
        this.elasticControl = elasticControl;
        this.elasticCount = elasticCount;
        this.staffDimensions = StaffCommonService.removeMultiDataId(staffDimensions);
    }

    public StaffProjectBo(DynamicObjectCollection staffDimensions) {
        this.staffDimensions = staffDimensions;
    }

    public StaffProjectBo(Object controlStrategy, Object elasticControl, Object elasticCount) {
        this.controlStrategy = controlStrategy;
        this.elasticControl = elasticControl;
        this.elasticCount = elasticCount;
    }

    public StaffProjectBo() {
    }

    public Object getControlStrategy() {
        return controlStrategy;
    }

    public void setControlStrategy(Object controlStrategy) {
        this.controlStrategy = controlStrategy;
    }

    public Object getElasticControl() {
        return elasticControl;
    }

    public void setElasticControl(Object elasticControl) {
        this.elasticControl = elasticControl;
    }

    public Object getElasticCount() {
        return elasticCount;
    }

    public void setElasticCount(Object elasticCount) {
        this.elasticCount = elasticCount;
    }

    public DynamicObjectCollection getStaffDimensions() {
        return staffDimensions;
    }

    /**
     * Collects the fbasedataid.id of each dimension row into a set, once, and caches it. If
     * staffDimensions is null, as after the three-argument or no-argument constructor, the stream
     * call throws NullPointerException.
     */
    public Set<Long> getStaffDimensionIds() {
        if (dimensionIds == null) {
            this.dimensionIds = staffDimensions.stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
        }
        return this.dimensionIds;
    }

    /**
     * This setter does not clear the cached id set. Ids computed before the call stay in use
     * afterwards.
     */
    public void setStaffDimensions(DynamicObjectCollection staffDimensions) {
        this.staffDimensions = staffDimensions;
    }

    public boolean isUnityStaffDimension() {
        return unityStaffDimension;
    }

    public void setUnityStaffDimension(boolean unityStaffDimension) {
        this.unityStaffDimension = unityStaffDimension;
    }

    public boolean isUnityControlMode() {
        return unityControlMode;
    }

    public void setUnityControlMode(boolean unityControlMode) {
        this.unityControlMode = unityControlMode;
    }
}
