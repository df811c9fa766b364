/*
 * Keeps control-primary staff detail records (entity haos_orgusestaffdetail) in step with the
 * records linked to them: part-time dimension rows, person staff info, multi-dimension middle rows
 * and change events. saveByDepempIdList loads dimension rows for the given depemp ids and first
 * shortens their leffdt where a detail queried with the codes "3"/"4" exists. saveByDimPersonInfo
 * then builds one OrgUseStaffBo per row against a shared StaffContext, saves the new rows, and
 * removes the rows whose Bo came back with id 0. Every delete path goes through
 * delByDepEmpIdListInStaffTYPE, which resolves detail ids and depemp ids and hands them to
 * delByIdList to delete the four linked record kinds. The repositories are static singletons
 * shared by all instances; serviceHelper belongs to each instance.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.MuldimUseStaffRepository;
import kd.hr.haos.business.domain.repository.staff.OrgPersonStaffInfoRepository;
import kd.hr.haos.business.domain.repository.staff.OrgUseStaffDetailRepository;
import kd.hr.haos.business.domain.repository.staff.PersonChangeEventServiceRepository;
import kd.hr.haos.business.domain.repository.staff.PersonStaffInfoRepository;
import kd.hr.haos.business.domain.service.staff.IOrgUseStaffDetailService;
import kd.hr.haos.business.service.staff.bean.MulDimUseStaffBo;
import kd.hr.haos.business.service.staff.bean.OrgPersonStaffInfoBo;
import kd.hr.haos.business.service.staff.bean.OrgUseStaffBo;
import kd.hr.haos.business.service.staff.bean.StaffContext;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 控制主属分工信息服务层接口实现类
 */
public class OrgUseStaffDetailServiceImpl extends AbstractUseStaffService implements IOrgUseStaffDetailService, OrgStaffConstants {

    /**
     * Used only by save, update and deleteByIds; the other paths go through the repositories.
     */
    protected HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgusestaffdetail");
    /**
     * Fetched once when the class loads and shared by every instance of this service.
     */
    private static OrgUseStaffDetailRepository orgUseStaffDetailRepository = OrgUseStaffDetailRepository.getInstance();
    private static MuldimUseStaffRepository muldimUseStaffRepository = MuldimUseStaffRepository.getInstance();
    private static PersonChangeEventServiceRepository personChangeEventServiceRepository = PersonChangeEventServiceRepository.getInstance();
    private static PersonStaffInfoRepository personStaffInfoRepository = PersonStaffInfoRepository.getInstance();
    private static OrgPersonStaffInfoRepository orgPersonStaffInfoRepository = OrgPersonStaffInfoRepository.getInstance();

    @Override
    public void save(List<DynamicObject> dynList) {
        // The inherited setDefaultFiled runs on the whole list before it is persisted, so the save
        // sees the fields it sets.
        setDefaultFiled(dynList);
        serviceHelper.save(dynList.toArray(new DynamicObject[0]));
    }

    @Override
    public void update(List<DynamicObject> dynList) {
        // Changes the passed objects in place, stamping the current user and time before the
        // update writes them.
        dynList.stream().forEach(dyn -> {
            dyn.set("modifier", RequestContext.get().getCurrUserId());
            dyn.set("modifytime", new Date());
        });
        serviceHelper.update(dynList.toArray(new DynamicObject[0]));
    }

    /**
     *  删除控制主属信息、事务信息、任职记录信息、控制主属中间表
     * @param uidList
     */
    private void delByIdList(List<Long> uidList, List<Long> orgPersonList){
        //判空
        if(uidList.isEmpty() && orgPersonList.isEmpty()){
            // Returns only when both lists are empty; if one has ids, the queries run with the
            // other list possibly empty.
            return;
        }

        //查询控制主属
        DynamicObject[] orgUseDetails = orgUseStaffDetailRepository.queryOrgUseStaffByUidList(uidList);
        //查询中间表
        DynamicObject[] muldimUseStaffs = muldimUseStaffRepository.queryMuldimUseStaffByUidList(uidList);
        //查询任职记录
        DynamicObject[] personDimInfos = orgPersonStaffInfoRepository.queryPersonStaffInfoByDepEmpIds(orgPersonList);
        //查询事务信息
        DynamicObject[] eventInfos = personChangeEventServiceRepository.queryEventByUidList(uidList);

        // Reduces each loaded array to its ids; getIdList gives an empty list for an empty array,
        // so every delete receives a list.
        List<Long> orgUseIdList = getIdList(orgUseDetails);
        List<Long> muldimUseIdList = getIdList(muldimUseStaffs);
        List<Long> personDimIdList = getIdList(personDimInfos);
        List<Long> eventIdList = getIdList(eventInfos);
        // Deletes details, middle rows, dimension rows and events, in that order; the dimension
        // rows were found by depemp ids, the others by detail ids.
        orgUseStaffDetailRepository.delete(orgUseIdList);
        muldimUseStaffRepository.delete(muldimUseIdList);
        orgPersonStaffInfoRepository.delete(personDimIdList);
        personChangeEventServiceRepository.delete(eventIdList);
    }


    /**
     * Maps each record's "id" field to a Long; when HRArrayUtils reports the array empty, a new
     * empty list is returned instead.
     */
    private List<Long> getIdList(DynamicObject[] orgUseDetails) {
        if(HRArrayUtils.isEmpty(orgUseDetails)){
            return Lists.newArrayList();
        }
        return Stream.of(orgUseDetails).map(it -> it.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public void saveByDepempIdList(List<Long> depEmpIdList) {
        // Nothing is queried for a null or empty id list.
        if (CollectionUtils.isEmpty(depEmpIdList)) {
            return;
        }
        // 查询兼职维度信息
        DynamicObject[] dys = orgPersonStaffInfoRepository.queryPersonStaffInfoByDepEmpIds(depEmpIdList);
        // Adjusts leffdt and status on these loaded objects in memory before the Bos are built, so
        // saveByDimPersonInfo works from the shortened dates.
        resetLeffdtByReleasingData(Arrays.asList(dys));
        saveByDimPersonInfo(Arrays.asList(dys));
    }

    /**
     * 根据兼职维度信息记录生成控制主属信息
     * @param orgPersonDimensionDynList
     */
    public void saveByDimPersonInfo(List<DynamicObject> orgPersonDimensionDynList) {
        // 获取人员ID集合
        List<Long> personIdList = orgPersonDimensionDynList.stream().map(it -> it.getLong("person_id")).collect(Collectors.toList());
        // 获取组织Id集合
        List<Long> useOrgIdList = orgPersonDimensionDynList.stream().map(it -> it.getLong("orgteam_id")).collect(Collectors.toList());
        // 上下文初始化
        StaffContext staffContext = new StaffContext(useOrgIdList, personIdList);
        // One context is initialised for all orgs and persons of the batch, and every Bo built
        // below shares it instead of loading its own data.
        staffContext.init();

        // 控制主属相关数据容器
        List<OrgUseStaffBo> list = Lists.newArrayListWithExpectedSize(orgPersonDimensionDynList.size());
        //需要被删除的数据记录ID集合
        List<Long> needToDelDimId = Lists.newArrayListWithExpectedSize(orgPersonDimensionDynList.size());
        List<Long> needToDelOrgUseStaffDepempId = Lists.newArrayListWithExpectedSize(orgPersonDimensionDynList.size());

        for (DynamicObject orgPersonDimensionDyn : orgPersonDimensionDynList) {
            // Staff type "1" here matches the singleton "1" list used when the dropped rows are
            // cleaned up at the end.
            OrgUseStaffBo orgUseStaffBo = new OrgUseStaffBo(orgPersonDimensionDyn, "1", staffContext);
            // ID为0时，删除主属分工信息，跳过后续操作
            if (orgUseStaffBo.getId() == 0) {
                // 需要删除的兼职维度id
                needToDelDimId.add(orgPersonDimensionDyn.getLong("id"));
                // The orgperson_id (depemp id) of a dropped row is kept so its existing type "1"
                // details can be removed after the saves.
                needToDelOrgUseStaffDepempId.add(orgPersonDimensionDyn.getLong("orgperson_id"));
                continue;
            }
            list.add(orgUseStaffBo);
        }

        // 准备保存的DO数据容器
        List<DynamicObject> orgUseStaffList = Lists.newArrayListWithExpectedSize(orgPersonDimensionDynList.size());
        // Receives only staff person rows that the Bo marks as needing creation; existing ones are
        // not resaved.
        List<DynamicObject> staffPersonList = Lists.newArrayListWithExpectedSize(orgPersonDimensionDynList.size());
        List<DynamicObject> mulDimUseStaffList = Lists.newArrayList();
        // 遍历结构补齐
        for (OrgUseStaffBo orgUseStaffBo : list) {
            // A single Bo can yield several middle rows, so mulDimUseStaffList may hold more
            // entries than there are Bos.
            orgUseStaffList.add(orgUseStaffBo.convertToDynamicObject());
            // 判断人员任职记录是否要创建
            if (orgUseStaffBo.getStaffPersonBo().isNeedCreate()) {
                staffPersonList.add(orgUseStaffBo.getStaffPersonBo().convertToDynamicObject());
            }
            // 多维度集聚
            mulDimUseStaffList.addAll(orgUseStaffBo.getMulDimUseStaffBoList().stream().map(MulDimUseStaffBo::convertDynamicObject).collect(Collectors.toList()));
        }


        // 未删除且尚无任职信息Id的兼职维度，补充任职信息Id
        List<Long> staffPersonInfoIds = orgPersonDimensionDynList.stream()
                .filter(dynamicObject -> !needToDelDimId.contains(dynamicObject.getLong("id")))
                .filter(dynamicObject -> isEmptyOfLong(dynamicObject.getLong("personstaffinfo_id")))
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // Reloads by id the kept dimension rows whose personstaffinfo_id is null or 0;
        // addPersonStaffId then changes these reloaded objects, and they are saved below.
        DynamicObject[] staffPersonInfoArr = orgPersonStaffInfoRepository.queryPersonStaffInfoById(staffPersonInfoIds);
        // The length check treats the repository result as a non-null array.
        if (staffPersonInfoArr.length > 0) {
            List<OrgPersonStaffInfoBo> personStaffInfoBoList = Arrays.stream(staffPersonInfoArr).map(it -> new OrgPersonStaffInfoBo(it, staffContext)).collect(Collectors.toList());
            // 将任职信息Id设置进兼职维度中
            personStaffInfoBoList.forEach(OrgPersonStaffInfoBo::addPersonStaffId);
        }

        // 保存操作
        personStaffInfoRepository.save(staffPersonList.toArray(new DynamicObject[0]));
        // Person staff info is saved first, then the dimension rows changed above, then the
        // details and middle rows.
        orgPersonStaffInfoRepository.save(staffPersonInfoArr);
        orgUseStaffDetailRepository.save(orgUseStaffList.toArray(new DynamicObject[0]));
        muldimUseStaffRepository.save(mulDimUseStaffList.toArray(new DynamicObject[0]));

        //删除多余的兼职维度
        orgPersonStaffInfoRepository.delete(needToDelDimId);
        //删除主属分工信息记录、事务信息、任职记录、中间表
        delByDepEmpIdListInStaffTYPE(needToDelOrgUseStaffDepempId, Collections.singletonList("1"));
    }

    /**
     * Treats both null and 0 as no id; the null check runs first so the comparison with 0 never
     * unboxes null.
     */
    private boolean isEmptyOfLong(Long value) {
        return value == null || value == 0;
    }

    /**
     * 根据id删除
     *
     * @param ids id集合
     */
    @Override
    public void deleteByIds(List<Long> ids) {
        // Deletes only the matching detail rows through serviceHelper; the linked events, middle
        // rows and dimension rows are left in place.
        QFilter idsFilter = new QFilter("id", "in", ids);
        serviceHelper.deleteByFilter(new QFilter[]{idsFilter});
    }

    /**
     *  获取与正在执行的数据相关的控制主属
     * @param depEmpIdList
     * @return
     */
    @Override
    public Map<Long, DynamicObject> getDepEmpIdToReleasingOrgUesStaffMap(List<Long> depEmpIdList) {
        // Queries details for the given depemp ids with the status codes "3" and "4".
        DynamicObject[] orgUseStaffDetails = OrgUseStaffDetailRepository.getInstance().queryAllOrgUseStaffByPersonStaffInfoIds(depEmpIdList, new String[]{
                "3",
                "4" });

        Map<Long, DynamicObject> depEmpIdToReleasingDataMap = Maps.newHashMapWithExpectedSize(orgUseStaffDetails.length);
        for (DynamicObject detail : orgUseStaffDetails) {
            // Keyed by orgperson_id, so when two details share a depemp id the one later in the
            // array replaces the earlier; each depemp id keeps at most one detail.
            Long depEmpId = detail.getLong("orgperson_id");
            depEmpIdToReleasingDataMap.put(depEmpId, detail);
        }

        return depEmpIdToReleasingDataMap;
    }

    /**
     * 兼职维度记录截止失效日期<控制主属-生效日期的前一天>
     * @param staffPersonInfos
     */
    private void resetLeffdtByReleasingData(List<DynamicObject> staffPersonInfos) {
        // Collects the depemp ids of all rows so the releasing details are fetched in one batch.
        List<Long> depEmpIdList = staffPersonInfos.stream().map(dyn -> dyn.getLong("orgperson_id")).collect(Collectors.toList());
        Map<Long, DynamicObject> releasingOrgUesStaffMap = getDepEmpIdToReleasingOrgUesStaffMap(depEmpIdList);
        Date now = HRDateTimeUtils.getNowDate();
        for (DynamicObject staffPersonInfo : staffPersonInfos) {
            DynamicObject releasingOrgUesStaff = releasingOrgUesStaffMap.get(staffPersonInfo.getLong("orgperson_id"));
            // A row changes only when dayAfter(leffdt, now) holds and a releasing detail exists;
            // leffdt becomes that detail's effdt minus one day (effdt on day D gives leffdt D-1)
            // and status becomes "2".
            if (HRDateTimeUtils.dayAfter(staffPersonInfo.getDate("leffdt"), now) && releasingOrgUesStaff != null) {
                Date releasingOrgUesStaff_effdt = releasingOrgUesStaff.getDate("effdt");
                Date staffPersonInfo_leffdt = HRDateTimeUtils.addDay(releasingOrgUesStaff_effdt, -1L);
                staffPersonInfo.set("leffdt", staffPersonInfo_leffdt);
                staffPersonInfo.set("status", "2");
            }
        }
    }
    /**
     * 根据组织ID集合和日期批量删除控制主属信息
     * @param useOrgIdList
     * @param startDate
     */
    @Override
    public void delByUseOrgIdAndDateList(List<Long> useOrgIdList, Date startDate) {
        // Finds dimension rows by org ids and start date; a null or empty result stops here with
        // nothing deleted.
        DynamicObject[] personStaffInfo = orgPersonStaffInfoRepository.queryByOrgIdListAndDate(useOrgIdList, startDate);
        if(personStaffInfo == null || personStaffInfo.length == 0){
            return;
        }
        List<Long> depempIdList = Arrays.stream(personStaffInfo).map(dyn -> dyn.getLong("orgperson_id")).collect(Collectors.toList());
        // Only type "1" details of those depemp ids are removed.
        delByDepEmpIdListInStaffTYPE(depempIdList, Collections.singletonList("1"));
    }


    /**
     * 根据任职经历id和用工类型批量删除用工信息、任职记录
     * @param depempIdList
     * @param staffType
     */
    @Override
    public void delByDepEmpIdListInStaffTYPE(List<Long> depempIdList, List<String> staffType) {
        // A null or empty id list returns before any query.
        if(CollectionUtils.isEmpty(depempIdList)){
            return;
        }
        // Finds the detail rows for these depemp ids whose staff type is in the given list.
        DynamicObject[] orgusestaff = orgUseStaffDetailRepository.queryUseStaffInfoByDepempIdInStaffType(depempIdList, staffType);

        // Both id lists come from the same detail rows, so only depemp ids that have a matching
        // detail reach delByIdList, not the whole input list.
        List<Long> uidList = Arrays.stream(orgusestaff).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        List<Long> depEmpIdList = Arrays.stream(orgusestaff).map(dyn -> dyn.getLong("orgperson_id")).collect(Collectors.toList());
        delByIdList(uidList, depEmpIdList);
    }

    /**
     * 根据人员ID集合和日期批量删除控制主属信息
     * @param personIdList
     * @param startDate
     */
    @Override
    public void delByPersonIdAndDateList(List<Long> personIdList, Date startDate) {
        // Finds dimension rows by person ids and start date; a null or empty result ends the call.
        DynamicObject[] personStaffInfo = orgPersonStaffInfoRepository.queryByPersonIdListAndDate(personIdList, startDate);
        if(personStaffInfo == null || personStaffInfo.length == 0){
            return;
        }
        List<Long> depempIdList = Arrays.stream(personStaffInfo).map(dyn -> dyn.getLong("orgperson_id")).collect(Collectors.toList());
        // Passes null as the staff type, where the org-based variant passes the "1" list; how the
        // repository treats null decides which details are removed.
        delByDepEmpIdListInStaffTYPE(depempIdList, null);
    }
}
