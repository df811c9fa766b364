/*
 * Binds each of the three detail history kinds to what the merge pass in StaffHisDataUpgradeHelper
 * needs: an entity name, an HRBaseServiceHelper used to save and delete, the repository that loads
 * its rows, the properties compared between neighbouring rows, and a function giving each row's
 * group key. The helper groups rows by that key and treats two neighbours as repeats when all the
 * listed properties match.
 */
package kd.hr.haos.business.domain.service.impl.staff.helper;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.staff.DutyOrgDetailHisRepository;
import kd.hr.haos.business.domain.repository.staff.MuldimDetailHisRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailHisRepository;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public enum StaffHisUpgradeEnum implements OrgStaffConstants {

    /**
     * Duty-org rows are grouped by staff id and duty org boid, and repeats are judged on staff
     * count, enable, distributable and the control and dimension settings.
     */
    DUTY_ORG("haos_dutyorgdetailhis", new HRBaseServiceHelper("haos_dutyorgdetailhis"), DutyOrgDetailHisRepository.getInstance(),
            Arrays.asList("staffcount","enable","distributable",
                    "controlstrategy","elasticcontrol","elasticcount", "staffdimension"),
            (dyn) -> getDutyOrgGroupId(dyn)),

    /**
     * Use-org rows also compare pid and the yearly and twelve monthly staffing values, so a change
     * in any single month starts a new run.
     */
    USE_ORG("haos_useorgdetailhis", new HRBaseServiceHelper("haos_useorgdetailhis"), UseOrgDetailHisRepository.getInstance(),
            Arrays.asList("pid", "enable", "controlstrategy","elasticcontrol","elasticcount",
                    "staffdimension",
                    "yearstaff","monthstaff1","monthstaff2","monthstaff3","monthstaff4","monthstaff5","monthstaff6",
                    "monthstaff7","monthstaff8","monthstaff9","monthstaff10","monthstaff11","monthstaff12"),
            (dyn) -> getUseOrgGroupId(dyn)),

    /**
     * Multi-dimension rows compare the same values as use org except pid, but are grouped by a
     * different key.
     */
    MUL_DIM("haos_muldimendetailhis", new HRBaseServiceHelper("haos_muldimendetailhis"), MuldimDetailHisRepository.getInstance(),
            Arrays.asList("enable", "controlstrategy","elasticcontrol","elasticcount",
                    "staffdimension",
                    "yearstaff","monthstaff1","monthstaff2","monthstaff3","monthstaff4","monthstaff5","monthstaff6",
                    "monthstaff7","monthstaff8","monthstaff9","monthstaff10","monthstaff11","monthstaff12"),
            (dyn) -> getMulDimGroupId(dyn));

    /**
     * 实体标识
     */
    private String entityName;

    /**
     * 实体服务助手
     */
    private HRBaseServiceHelper helper;

    /**
     * 明细历史存储库
     */
    private HAOSBaseRepository repository;

    /**
     * 对比属性列表
     */
    private List<String> comparePropList;

    /**
     * 分组Id规则
     */
    private Function<DynamicObject, String> groupIdFunction;

    /**
     * Enum constants are built once when the enum class loads, so each constant holds one helper
     * and one repository that serve every pass using it.
     */
    private StaffHisUpgradeEnum(String entityName, HRBaseServiceHelper helper, HAOSBaseRepository repository,
                                List<String> comparePropList, Function<DynamicObject, String> groupIdFunction){
        this.entityName = entityName;
        this.helper = helper;
        this.repository = repository;
        this.comparePropList = comparePropList;
        this.groupIdFunction = groupIdFunction;
    }


    private static String getDutyOrgGroupId(DynamicObject dyn){

        // The two ids are joined with a separator, so staff 12 with boid 3 and staff 1 with
        // boid 23 give different keys.
        return "" + dyn.getLong("dutyorgdetail.staff.id") + "_" + dyn.getLong("dutyorg.boid");
    }

    private static String getUseOrgGroupId(DynamicObject dyn){

        // The use-org key joins staff id and useorgbo with the same separator as the duty-org key.
        return "" + dyn.getLong("useorgdetail.staff.id") + "_" + dyn.getLong("useorgbo");
    }

    private static String getMulDimGroupId(DynamicObject dyn){

        // Groups by the linked detail id alone, so rows of different details never merge even when
        // all their compared values match.
        return "" + dyn.getLong("muldimendetail.id");
    }

    private static boolean longIsEmpty(Long naturalId) {
        return naturalId == null || 0L == naturalId;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Setters change the enum constant itself, so any new value applies to every later pass that
     * uses that constant.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public HRBaseServiceHelper getHelper() {
        return helper;
    }

    public void setHelper(HRBaseServiceHelper helper) {
        this.helper = helper;
    }

    public List<String> getComparePropList() {
        return comparePropList;
    }

    public void setComparePropList(List<String> comparePropList) {
        this.comparePropList = comparePropList;
    }

    public Function<DynamicObject, String> getGroupIdFunction() {
        return groupIdFunction;
    }

    public void setGroupIdFunction(Function<DynamicObject, String> groupIdFunction) {
        this.groupIdFunction = groupIdFunction;
    }

    public HAOSBaseRepository getRepository() {
        return repository;
    }

    public void setRepository(HAOSBaseRepository repository) {
        this.repository = repository;
    }
}
