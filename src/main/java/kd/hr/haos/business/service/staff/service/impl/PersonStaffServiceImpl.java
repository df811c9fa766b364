/*
 * Records staffing occupancy for batches of StaffUseInParam, and confirms, rolls back or aborts it
 * for business bills. The building entry points (staffTry, msgEffect and syncAdd) first call init.
 * It fills instance fields with the batch's reference data: use-org details per org,
 * multi-dimension details per dimension and org, staff activities per change event number, and the
 * records each dep-emp currently occupies. buildAndSaveData then turns each parameter into new
 * rows, and addData saves them together. The confirm, rollback and abort paths instead load a
 * bill's existing rows through StaffBillDataBO, update history or scheduled rows and delete the
 * rest through delData.
 */
package kd.hr.haos.business.service.staff.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.staff.MuldimDetailRepository;
import kd.hr.haos.business.domain.repository.staff.OrgPersonStaffInfoRepository;
import kd.hr.haos.business.domain.repository.staff.PersonStaffInfoRepository;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.impl.staff.MuldimUseStaffServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.OrgPersonStaffInfoServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.OrgUseStaffDetailServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.PersonChangeEventServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.PersonStaffInfoServiceImpl;
import kd.hr.haos.business.domain.service.staff.IMuldimUseStaffService;
import kd.hr.haos.business.domain.service.staff.IOrgPersonStaffInfoService;
import kd.hr.haos.business.domain.service.staff.IOrgUseStaffDetailService;
import kd.hr.haos.business.domain.service.staff.IPersonChangeEventService;
import kd.hr.haos.business.domain.service.staff.IPersonStaffInfoService;
import kd.hr.haos.business.service.staff.bean.StaffBillDataBO;
import kd.hr.haos.business.service.staff.service.IPersonStaffService;
import kd.hr.haos.business.util.StaffActivityHelper;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Working state for a batch lives in instance fields, not parameters. Each building entry point
 * calls init, which replaces those fields, and the private builders read them. The static
 * dimension tables are shared by all instances.
 */
public class PersonStaffServiceImpl implements IPersonStaffService, OrgStaffConstants {
    private static final Log logger = LogFactory.getLog(PersonStaffServiceImpl.class);
    /**
     * Every save, update and delete in this class goes through these service objects; the
     * repositories below are used only for queries.
     */
    private IPersonStaffInfoService personStaffInfoService	= new PersonStaffInfoServiceImpl();
    private IOrgPersonStaffInfoService orgPersonStaffInfoService = new OrgPersonStaffInfoServiceImpl();
    private IMuldimUseStaffService muldimUseStaffService = new MuldimUseStaffServiceImpl();
    private IOrgUseStaffDetailService	orgUseStaffDetailService = new OrgUseStaffDetailServiceImpl();
    private IPersonChangeEventService personChangeEventService = new PersonChangeEventServiceImpl();

    /**
     * The builders create new DynamicObjects of these types, so every field name they set must
     * exist on these forms.
     */
    private MainEntityType personStaffInfoEntityType = MetadataServiceHelper.getDataEntityType("haos_personstaffinfo");
    private MainEntityType orgPersonStaffInfoEntityType = MetadataServiceHelper.getDataEntityType("haos_orgpersonstaffinfo");
    private MainEntityType orgUseStaffDetailEntityType = MetadataServiceHelper.getDataEntityType("haos_orgusestaffdetail");
    private MainEntityType muldimUseStaffEntityType = MetadataServiceHelper.getDataEntityType("haos_muldimusestaff");
    private MainEntityType personChangeEventEntityType = MetadataServiceHelper.getDataEntityType("haos_personchangeevent");

    /**
     * Fixed dimensions are read through StaffUseInParam getters. Dynamic dimensions come from the
     * staff dimension repository and are read from the parameter's other map instead.
     */
    private static List<String> dimensionKeys = new ArrayList<>(16);
    /**
     * Holds the getter for each fixed dimension key, filled lazily and never cleared by init. A
     * missing entry is how buildMuldimUseStaff tells a dynamic dimension from a fixed one.
     */
    private Map<String, Method> dimensionMethodMap = new HashMap<>(16);
    /**
     * Maps an org team id (useorg.boid) to its use-org detail row. init drops every parameter
     * whose org has no entry, so buildOrgUseStaffDetail can read it without a null check.
     */
    Map<Long, DynamicObject> userOrgDetailMap = new HashMap<>(16);
    /**
     * Maps a dimension key, then an org boid, then a dimension value id, to a multi-dimension
     * detail row. For example, job, org 10, job 5 gives the detail that a new row is linked to.
     */
    Map<String, Map<Long, Map<Long, DynamicObject>>> orgToMuldimUseStaffMap = new HashMap<>(16);
    Map<String, DynamicObject> staffActivityMap = new HashMap<>(16);
    /**
     * Gives the property name for PropertyDescriptor, so job resolves to getJobId.
     */
    private static Map<String, String> dimensionToParamKeyMap = new HashMap<>(16);
    /**
     * The lists of new rows built by buildAndSaveData and saved together by addData; init gives
     * each a fresh list.
     */
    private List<DynamicObject> personStaffInfoList;
    /**
     * Maps a person key to the person staff info created earlier in this batch. A later parameter
     * for the same person reuses that row.
     */
    private Map<Long, Long> personStaffInfoMap;
    private List<DynamicObject> orgPersonStaffInfoList;
    private List<DynamicObject> orgUseStaffDetailList;
    private List<DynamicObject> muldimUseStaffList;
    private List<DynamicObject> personChangeEventList;
    /**
     * Holds person staff info ids reached through a bill's change event that differ from the one
     * matched by person key; buildAndSaveData deletes them.
     */
    private List<Long> needDelStaffPerson;
    /**
     * Maps each new org use staff detail id to the change event number that produced it; msgEffect
     * hands this to getNeedUpdateOldData.
     */
    private Map<Long, String> orgUseStaffDetailIdToEventActNumberMap;
    /**
     * Maps a dep-emp id, then a change event number, to a releasing event row. Only msgEffect
     * fills it; elsewhere init leaves it empty, so setStatusAndEffctDateByReleasingData changes
     * nothing.
     */
    private Map<Long, Map<String, DynamicObject>> depEmpIdToReleasingDataMap;
    /**
     * Maps a dep-emp id to the org use staff detail it currently occupies; a release-scene
     * parameter without an entry is skipped.
     */
    private Map<Long, DynamicObject> depEmpIdToOldOrgUseStaffDetailMap;
    /**
     * Maps a dep-emp id to the multi-dimension rows of its occupied detail. The value is null when
     * the detail has none.
     */
    private Map<Long, List<DynamicObject>> depEmpIdToOldMuldimUseStaffMap;

    static {
        // Each key needs an entry in dimensionToParamKeyMap. Without one, PropertyDescriptor
        // receives a null name and introspection fails.
        dimensionKeys.add("dutyworkrole");
        dimensionKeys.add("job");
        dimensionKeys.add("laborreltype");

        dimensionToParamKeyMap.put("dutyworkrole", "dutyWorkRoleId");
        dimensionToParamKeyMap.put("job", "jobId");
        dimensionToParamKeyMap.put("laborreltype", "laborRelTypeId");
    }

    /**
     * Must run before buildAndSaveData: it resets every per-batch collection, gathers org ids,
     * event numbers and dimension values, then loads the reference maps. These values are gathered
     * before filtering, so the multi-dimension query also covers orgs whose parameters are later
     * dropped.
     */
    private void init(List<StaffUseInParam> staffUseInParamList) {
        personStaffInfoList = new ArrayList<>(staffUseInParamList.size());
        orgPersonStaffInfoList = new ArrayList<>(staffUseInParamList.size());
        orgUseStaffDetailList = new ArrayList<>(staffUseInParamList.size());
        muldimUseStaffList = new ArrayList<>(staffUseInParamList.size());
        personChangeEventList = new ArrayList<>(staffUseInParamList.size());
        personStaffInfoMap = Maps.newHashMapWithExpectedSize(staffUseInParamList.size());
        needDelStaffPerson = new ArrayList<>(staffUseInParamList.size());
        orgUseStaffDetailIdToEventActNumberMap = Maps.newHashMapWithExpectedSize(staffUseInParamList.size());
        depEmpIdToReleasingDataMap = Maps.newHashMapWithExpectedSize(staffUseInParamList.size());
        depEmpIdToOldOrgUseStaffDetailMap = Maps.newHashMapWithExpectedSize(staffUseInParamList.size());
        depEmpIdToOldMuldimUseStaffMap = Maps.newHashMapWithExpectedSize(staffUseInParamList.size());

        List<Long> orgIds = new ArrayList<>(staffUseInParamList.size());
        List<String> changeEventNumbers = new ArrayList<>(staffUseInParamList.size());
        Map<String, List<Long>> dimensionMap = new HashMap<>(16);
        for (StaffUseInParam staffUseInParam : staffUseInParamList) {
            orgIds.add(staffUseInParam.getOrgTeamId());
            changeEventNumbers.add(staffUseInParam.getChangeEventNumber());
            buildDimensionMethodMap(dimensionMap, staffUseInParam);
        }

        userOrgDetailMap = getUserOrgDetailMap(orgIds);

        List<StaffUseInParam> needRemoveParams = new ArrayList<>(10);
        for (StaffUseInParam staffUseInParam : staffUseInParamList) {
            // A parameter whose org has no use-org detail cannot get an org use staff detail, so
            // it is removed before any building.
            if (userOrgDetailMap.get(staffUseInParam.getOrgTeamId()) == null) {
                needRemoveParams.add(staffUseInParam);
            }
        }
        // removeAll changes the caller's list in place, so the list must be mutable. In
        // updateMoveOutOrgDetail, staffConfirm then receives the same filtered list.
        staffUseInParamList.removeAll(needRemoveParams);

        orgToMuldimUseStaffMap = getOrgToMuldimUseStaffMap(orgIds, dimensionMap);
        staffActivityMap = getStaffActivityMap(changeEventNumbers);
        // Runs after the removal, so only the remaining parameters' dep-emps are looked up.
        getOldUseStaffMap(staffUseInParamList);
    }

    /**
     * Adds one parameter's values to dimensionMap, which init turns into one query per key. Every
     * fixed key gets a list even when no parameter has a value, so fixed dimensions are always
     * queried. Null and zero are left out: jobId 5 adds 5 to the job list, while jobId 0 adds
     * nothing.
     */
    private void buildDimensionMethodMap(Map<String, List<Long>> dimensionMap, StaffUseInParam staffUseInParam) {
        for (String dimensionKey : dimensionKeys) {
            if (!dimensionMap.containsKey(dimensionKey)) {
                dimensionMap.put(dimensionKey, new ArrayList<>(16));
            }

            if (!dimensionMethodMap.containsKey(dimensionKey)) {
                try {
                    // PropertyDescriptor needs both a getter and a setter. Any introspection
                    // failure ends the whole batch as a KDBizException.
                    PropertyDescriptor pd = new PropertyDescriptor(dimensionToParamKeyMap.get(dimensionKey), StaffUseInParam.class);
                    Method method = pd.getReadMethod();
                    dimensionMethodMap.put(dimensionKey, method);
                } catch (IntrospectionException e) {
                    throw new KDBizException(new ErrorCode("hrmp.haos.intenerError", e.getMessage()));
                }
            }

            try {
                // The result is cast to Long, so each fixed property must be Long-typed;
                // reflective failures also become a KDBizException.
                Long dimensionValue = (Long) dimensionMethodMap.get(dimensionKey).invoke(staffUseInParam);
                if (!isEmptyOfLong(dimensionValue)) {
                    dimensionMap.get(dimensionKey).add((Long) dimensionMethodMap.get(dimensionKey).invoke(staffUseInParam));
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(new ErrorCode("hrmp.haos.intenerError", e.getMessage()));
            }
        }
        // Dynamic dimensions are appended for each parameter, and the configured dimension list is
        // queried each time.
        executeDynamicDimension(dimensionMap, staffUseInParam);
    }

    /**
     * Returns the staffdimension value of every configured dimension row; these are the keys
     * looked up in each parameter's other map.
     */
    private List<String> getAllDynamicDimenSion() {
        DynamicObject[] dynamicObjects = StaffDimensionRepository.getInstance().listAllDimension();
        List<String> staffdimension = Arrays.stream(dynamicObjects).map(temp -> temp.getString("staffdimension")).collect(Collectors.toList());
        return staffdimension;
    }

    /**
     * Adds the parameter's value for each dynamic dimension, creating the list on first use. As a
     * result, only dynamic dimensions that some parameter fills are queried later. The other map
     * must not be null and its values must be Long, or the cast fails; null and zero values are
     * skipped.
     */
    private void executeDynamicDimension(Map<String, List<Long>> dimensionMap, StaffUseInParam staffUseInParam) {
	   List<String> allDynamicDimenSion = getAllDynamicDimenSion();
       for (String dimension : allDynamicDimenSion) {
           Map<String, Object> other = staffUseInParam.getOther();
           Long dimensionValue = (Long) other.get(dimension);
           if (dimensionValue != null && dimensionValue != 0L) {
               List<Long> dimensionValueList = dimensionMap.get(dimension);
               if (dimensionValueList == null) {
                   dimensionValueList = new ArrayList<>(16);
               }
               dimensionValueList.add(dimensionValue);
               dimensionMap.put(dimension, dimensionValueList);
           }
       }
    }

    /**
     * Writes the batch as tentative data with status 0; an empty list does nothing.
     */
    @Override
    public void staffTry(List<StaffUseInParam> staffUseInParamList) throws Exception {
        if (CollectionUtils.isEmpty(staffUseInParamList)) {
            return;
        }
        init(staffUseInParamList);
        buildAndSaveData(staffUseInParamList, "0");
    }

    /**
     * Confirms a bill's tentative data. History rows found by StaffBillDataBO are updated, and
     * scheduled person staff info, detail and multi-dimension rows are set to status 1. The effect
     * and offer rows are then deleted.
     */
    @Override
    public void staffConfirm(List<StaffUseInParam> staffUseInParamList) {
        List<Long> billIdList = staffUseInParamList.stream().map(StaffUseInParam::getBizBillId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(billIdList)) {
            return;
        }
        StaffBillDataBO staffBillDataBO = new StaffBillDataBO(billIdList, new ArrayList<>(), true, true, false);
        // Called before the history getters below are read; its return value is not used here.
        staffBillDataBO.getNeedUpdateOldData();
        orgUseStaffDetailService.update(staffBillDataBO.getHisOrgUseStaffDetailList());
        muldimUseStaffService.update(staffBillDataBO.getHisMuldimUseStaffList());

        String status = "1";
        // setStatus changes the rows in place and returns the same list, so the update writes
        // status 1.
        personStaffInfoService.update(setStatus(staffBillDataBO.getSchedulEffectPersonStaffList(), status));
        orgUseStaffDetailService.update(setStatus(staffBillDataBO.getSchedulEffectOrgUseStaffDetailList(), status));
        muldimUseStaffService.update(setStatus(staffBillDataBO.getSchedulEffectMuldimUseStaffList(), status));
        // Only 1010_S parameters supply candidate ids. Their offer data is loaded before delData
        // so that the delEffect branch deletes the offer rows too.
        List<Long> candidateIdList = staffUseInParamList.stream().filter(staffUseInParam ->
                HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1010_S")).map(StaffUseInParam::getCandidateId).collect(Collectors.toList());
        staffBillDataBO.getOfferDataByStaffPersonId(candidateIdList);

        // Only effect and offer rows are removed; the scheduled rows stay because they were just
        // set to status 1.
        delData(staffBillDataBO, true, false, false);
    }

    /**
     * Undoes bills by deleting only their scheduled person staff info, details, multi-dimension
     * rows and change events; an empty list does nothing.
     */
    @Override
    public void staffRollback(List<Long> billIdList) {
        if (CollectionUtils.isEmpty(billIdList)) {
            return;
        }
        StaffBillDataBO staffBillDataBO = new StaffBillDataBO(billIdList, new ArrayList<>(), false, true, false);
        delData(staffBillDataBO, false, true, false);
    }

    /**
     * Applies effective bills. The batch is written with status 1, old occupancy rows found by
     * StaffBillDataBO are updated as history, and the bills' effect and scheduled rows are
     * deleted. Releasing data is stored before building so that 1020_S and 1060_S details can be
     * closed early.
     */
    @Override
    public void msgEffect(List<StaffUseInParam> staffUseInParamList) throws Exception {
        if (CollectionUtils.isEmpty(staffUseInParamList)) {
            return;
        }
        init(staffUseInParamList);
        List<Long> billIdList = staffUseInParamList.stream().map(StaffUseInParam::getBizBillId).collect(Collectors.toList());
        List<Long> depEmpIdList = staffUseInParamList.stream().filter(param -> !isEmptyOfLong(param.getDepEmpId())).map(StaffUseInParam::getDepEmpId).collect(Collectors.toList());
        StaffBillDataBO staffBillDataBO = new StaffBillDataBO(billIdList, depEmpIdList, true, false, false);
        depEmpIdToReleasingDataMap = staffBillDataBO.getDepEmpIdToReleasingDataMap();
        // The references are kept first because the move-in path inside buildAndSaveData calls
        // staffTry, whose init replaces these fields. Without them, getNeedUpdateOldData would see
        // the nested batch's rows.
        List<DynamicObject> currentOrgUseStaffDetailList = orgUseStaffDetailList;
        Map<Long, String> currentEventActNumberMap = orgUseStaffDetailIdToEventActNumberMap;

        buildAndSaveData(staffUseInParamList, "1");
        staffBillDataBO.getNeedUpdateOldData(currentOrgUseStaffDetailList, currentEventActNumberMap);
        orgUseStaffDetailService.update(staffBillDataBO.getHisOrgUseStaffDetailList());
        muldimUseStaffService.update(staffBillDataBO.getHisMuldimUseStaffList());
        delData(staffBillDataBO, true, true, false);
    }

    /**
     * Any parameter with a candidate id takes the in-add path, even if it also has a dep-emp id.
     * The rest with a dep-emp id take the move/change path, and parameters with neither are
     * ignored.
     */
    @Override
    public void msgAbortProcess(List<StaffUseInParam> staffUseInParamList) {
        List<StaffUseInParam> staffInAddTerminateList = Lists.newArrayListWithExpectedSize(staffUseInParamList.size());
        List<StaffUseInParam> staffMoveChangeTerminateList = Lists.newArrayListWithExpectedSize(staffUseInParamList.size());

        for (StaffUseInParam staffUseInParam : staffUseInParamList) {
            if (!isEmptyOfLong(staffUseInParam.getCandidateId())) {
                staffInAddTerminateList.add(staffUseInParam);
            } else if (!isEmptyOfLong(staffUseInParam.getDepEmpId())) {
                staffMoveChangeTerminateList.add(staffUseInParam);
            }
        }

        abortInAddProcess(staffInAddTerminateList);
        abortMoveChangeProcess(staffMoveChangeTerminateList);
    }

    /**
     * Same as staffTry, but writes the batch with status 1.
     */
    @Override
    public void syncAdd(List<StaffUseInParam> staffUseInParamList) throws Exception {
        if (CollectionUtils.isEmpty(staffUseInParamList)) {
            return;
        }
        init(staffUseInParamList);
        buildAndSaveData(staffUseInParamList, "1");
    }

    /**
     * Deletes the bills' effect, offer, scheduled and person staff info rows; nothing is restored.
     */
    private void abortInAddProcess(List<StaffUseInParam> staffUseInParamList) {
        if (CollectionUtils.isEmpty(staffUseInParamList)) {
            return;
        }
        List<Long> billIdList = staffUseInParamList.stream().map(StaffUseInParam::getBizBillId).collect(Collectors.toList());
        StaffBillDataBO staffBillDataBO = new StaffBillDataBO(billIdList, new ArrayList<>(), false, false, true);
        delData(staffBillDataBO, true, true, true);
    }

    /**
     * First restores the history org use staff details, multi-dimension rows and person dimension
     * rows from StaffBillDataBO, then deletes the bills' effect and scheduled rows. Every dep-emp
     * id here is non-empty, because msgAbortProcess routed by it.
     */
    private void abortMoveChangeProcess(List<StaffUseInParam> staffUseInParamList) {
        if (CollectionUtils.isEmpty(staffUseInParamList)) {
            return;
        }
        List<Long> depEmpIdList = staffUseInParamList.stream().map(StaffUseInParam::getDepEmpId).collect(Collectors.toList());
        List<Long> billIdList = staffUseInParamList.stream().map(StaffUseInParam::getBizBillId).collect(Collectors.toList());
        StaffBillDataBO staffBillDataBO = new StaffBillDataBO(billIdList, depEmpIdList, true, false, true);
        staffBillDataBO.getNeedUpdateOldData();
        orgUseStaffDetailService.update(staffBillDataBO.getHisOrgUseStaffDetailList());
        muldimUseStaffService.update(staffBillDataBO.getHisMuldimUseStaffList());
        orgPersonStaffInfoService.update(staffBillDataBO.getHisPersonDimList());
        delData(staffBillDataBO, true, true, false);
    }

    /**
     * Writes in a fixed order. First, org-person staff info is closed for move-outs. Then person
     * staff info is updated, superseded person staff info is deleted, and all new rows are saved.
     * Move-out handling for move-ins runs last. status is 0 from staffTry and 1 from msgEffect and
     * syncAdd; 1020_S and 1060_S details may change it afterwards.
     */
    private void buildAndSaveData(List<StaffUseInParam> staffUseInParamList, String status) throws Exception {
        // This call also fills needDelStaffPerson, so it must run after init and before the delete
        // step below.
        Map<Long, Long> billToPersonIdMap = getBillToPersonIdMap(staffUseInParamList);
        List<Long> depEmpIdList = new ArrayList<>();

        DynamicObject[] staffPersons = PersonStaffInfoRepository.getInstance().queryById(new ArrayList<>(billToPersonIdMap.values()));
        // Existing person staff info rows by id, used only to update 1020_S rows.
        Map<Long, DynamicObject> staffPersonsMap = Arrays.stream(staffPersons).collect(Collectors.toMap(staffPerson -> staffPerson.getLong("id"), staffPerson -> staffPerson));
        List<DynamicObject> staffPersonList = new ArrayList<>();
        List<StaffUseInParam> moveInEffectParam = new ArrayList<>();

        // Dep-emp ids that already have effecting org-person staff info; no new one is created for
        // them.
        List<Long> existOrgPersonStaffInfoList = getExistOrgPersonStaffInfoByDepempId(staffUseInParamList);
        Map<Long, Date> depEmpIdToLeffdt = Maps.newHashMapWithExpectedSize(staffUseInParamList.size());

        for (StaffUseInParam staffUseInParam : staffUseInParamList) {
            // A release scene copies the dep-emp's occupied rows. With no occupied detail there is
            // nothing to copy, so the parameter is skipped before every other step, including
            // move-out closing.
            if (isReleaseStaffScene(staffUseInParam) && depEmpIdToOldOrgUseStaffDetailMap.get(staffUseInParam.getDepEmpId()) == null) {
                continue;
            }

            // Move-out and move-in collection run before the haos_noWriteStaffData check. A marked
            // parameter therefore still closes org-person staff info and still triggers move-out
            // handling, but writes no staff rows.
            getMoveOutDepEmpIdList(staffUseInParam, depEmpIdList, depEmpIdToLeffdt);

            getMoveInStaffUseInParam(staffUseInParam, moveInEffectParam);

            if (staffUseInParam.getOther().containsKey("haos_noWriteStaffData")) {
                logger.info("match special rule");
                continue;
            }

            Long personStaffInfoId = getPersonStaffInfoId(staffUseInParam, billToPersonIdMap, status);

            getUpdatePersonStaffInfo(staffUseInParam, personStaffInfoId, staffPersonsMap, staffPersonList);
            DynamicObject orgUseStaffDetail = buildOrgUseStaffDetail(staffUseInParam, personStaffInfoId, status);
            Long orgUseStaffDetailId = orgUseStaffDetail.getLong("id");
            // The multi-dimension rows take status and dates from the detail, so the detail, with
            // any releasing adjustment, must be built first.
            buildMuldimUseStaff(staffUseInParam, personStaffInfoId, orgUseStaffDetail);
            buildPersonChangeEvent(staffUseInParam, personStaffInfoId, orgUseStaffDetailId);
            buildMoveInOrgPersonStaffInfo(staffUseInParam, personStaffInfoId, existOrgPersonStaffInfoList);
            orgUseStaffDetailIdToEventActNumberMap.put(orgUseStaffDetailId, staffUseInParam.getChangeEventNumber());
        }

        if (depEmpIdList.size() > 0) {
            // Closes each dep-emp's effecting org-person staff info on the day before its move-out
            // takes effect.
            List<DynamicObject> schedulInvalidOrgPersonStaffInfoList = getSchedulInvalidOrgPersonStaffInfo(depEmpIdList, depEmpIdToLeffdt);
            orgPersonStaffInfoService.update(schedulInvalidOrgPersonStaffInfoList);
        }

        if (staffPersonList.size() > 0) {
            personStaffInfoService.update(staffPersonList);
        }

        // Removes person staff info that getBillToPersonIdMap found superseded by the record
        // matched by person key.
        if (needDelStaffPerson.size() > 0) {
            personStaffInfoService.deleteByIds(needDelStaffPerson);
        }

        // New rows are saved only after the updates and deletes above.
        addData();

        // This runs after the save because it re-enters staffTry and staffConfirm, whose init
        // replaces every per-batch field.
        if (moveInEffectParam.size() > 0) {
            updateMoveOutOrgDetail(moveInEffectParam);
        }
    }

    /**
     * Asks which non-empty dep-emp ids of the batch already have effecting org-person staff info.
     */
    private List<Long> getExistOrgPersonStaffInfoByDepempId(List<StaffUseInParam> staffUseInParamList) {
        List<Long> depEmpIdList = staffUseInParamList.stream().filter(param -> !isEmptyOfLong(param.getDepEmpId()))
                .map(StaffUseInParam::getDepEmpId).collect(Collectors.toList());
        return orgPersonStaffInfoService.queryEffectingDepempId(depEmpIdList);
    }

    /**
     * For 1040_S and 1080_S, records the dep-emp with an end date one day before its effective
     * date: effective day D gives D minus one. Parameters marked haos_nodeEffect or flagged as
     * update are left out. updateMoveOutOrgDetail sets that flag on the leave parameters it
     * builds.
     */
    private void getMoveOutDepEmpIdList(StaffUseInParam staffUseInParam, List<Long> depEmpIdList, Map<Long, Date> depEmpIdToLeffdt) {
        if (HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1040_S") ||
                HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1080_S")) {
            if (staffUseInParam.getOther().containsKey("haos_nodeEffect") || staffUseInParam.isUpdate()) {
                return;
            }

            Long depEmpId = staffUseInParam.getDepEmpId();
            Date date = HRDateTimeUtils.truncateDate(staffUseInParam.getEffDate());

            depEmpIdList.add(depEmpId);
            // A later parameter for the same dep-emp overwrites the date, and its id is added to
            // the list again.
            depEmpIdToLeffdt.put(depEmpId, HRDateTimeUtils.addDay(date, -1L));
        }
    }

    /**
     * Looks first for a row created earlier in this batch for the same person key, then for the
     * one mapped to the bill. Only when both are empty does it build a new row with the given
     * status. So two parameters with the same candidate id and no existing record share the row
     * built for the first.
     */
    private Long getPersonStaffInfoId(StaffUseInParam staffUseInParam, Map<Long, Long> billToPersonIdMap, String status) {
        Long personStaffInfoId = getPersonStaffInfoIdFromMap(staffUseInParam);

        if (isEmptyOfLong(personStaffInfoId)) {
            Long bizBillId = staffUseInParam.getBizBillId();
            personStaffInfoId = billToPersonIdMap.get(bizBillId);

            if (isEmptyOfLong(personStaffInfoId)) {
                personStaffInfoId = buildPersonStaffInfo(staffUseInParam, status);
            }
        }
        return personStaffInfoId;
    }

    /**
     * When the person id is empty, the candidate id is the key even if it is empty too, so such
     * parameters share one entry.
     */
    private Long getPersonStaffInfoIdFromMap(StaffUseInParam staffUseInParam) {
        Long personKey = getPersonKey(staffUseInParam);
        return personStaffInfoMap.get(personKey);
    }

    /**
     * For 1020_S only, an existing row gets the parameter's person id and status 1 and is queued
     * for update. Rows built new in this batch are not in staffPersonsMap and are left alone.
     */
    private void getUpdatePersonStaffInfo(StaffUseInParam staffUseInParam, Long personStaffInfoId,
            Map<Long, DynamicObject> staffPersonsMap, List<DynamicObject> staffPersonList) {
        if (HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1020_S")) {
            DynamicObject personDyn = staffPersonsMap.get(personStaffInfoId);

            if (personDyn != null) {
                personDyn.set("person", staffUseInParam.getPersonId());
                personDyn.set("status", "1");
                staffPersonList.add(personDyn);
            }
        }
    }

    /**
     * Only 1020_S and 1060_S can create org-person staff info, always with status 1.
     */
    private void buildMoveInOrgPersonStaffInfo(StaffUseInParam staffUseInParam, Long personStaffInfoId, List<Long> existOrgPersonStaffInfoList) {
        if (HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1020_S") ||
                HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1060_S")) {
            // The haos_nodeEffect marker suppresses the record entirely.
            if (staffUseInParam.getOther().containsKey("haos_nodeEffect")) {
                return;
            }
            Long personId = staffUseInParam.getPersonId();
            // A move-in or hire creates org-person staff info only when the person id is set and
            // its dep-emp has no effecting record yet (queryEffectingDepempId).
            if (!isEmptyOfLong(personId) && !existOrgPersonStaffInfoList.contains(staffUseInParam.getDepEmpId())) {
                buildOrgPersonStaffInfo(personStaffInfoId,staffUseInParam, "1");
            }
        }
    }

    /**
     * Collects 1060_S parameters; their old dep-emps are released after the batch is saved.
     */
    private void getMoveInStaffUseInParam(StaffUseInParam staffUseInParam, List<StaffUseInParam> moveInEffectParam) {
        if (HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1060_S")) {
            moveInEffectParam.add(staffUseInParam);
        }
    }

    /**
     * For each move-in, finds a releasing event of the old dep-emp stored under oldDepEmpId,
     * preferring 1030_S over 1040_S. It builds a leave parameter from that event's number, date
     * and bill. The leave parameters are then written and confirmed at once. Move-ins whose old
     * dep-emp has neither event are skipped.
     */
    private void updateMoveOutOrgDetail(List<StaffUseInParam> moveInEffectParam) throws Exception {
        List<Long> depEmpIdList = moveInEffectParam.stream().map(moveInParam ->
                (Long) moveInParam.getOther().get("oldDepEmpId")).collect(Collectors.toList());
        Map<Long, Map<String, DynamicObject>> depEmpIdToReleasingDataMap = personChangeEventService.getDepEmpIdToReleasingDataMap(depEmpIdList);
        List<StaffUseInParam> moveOutParamList = Lists.newArrayListWithExpectedSize(16);

        for (StaffUseInParam param : moveInEffectParam) {
            // The JSON round trip yields a separate StaffUseInParam, so the setters below change
            // the copy rather than the move-in.
            JSONObject paramJson = (JSONObject) JSONObject.toJSON(param);
            Long depEmpId = (Long) param.getOther().get("oldDepEmpId");
            // getOrDefault with an empty map stops a dep-emp without releasing data from throwing.
            DynamicObject event = depEmpIdToReleasingDataMap.getOrDefault(depEmpId, new HashMap<>()).get("1030_S");

            if (event == null) {
                event = depEmpIdToReleasingDataMap.getOrDefault(depEmpId, new HashMap<>()).get("1040_S");
            }

            if (event == null) {
                continue;
            }

            StaffUseInParam leaveParam = JSONObject.toJavaObject(paramJson, StaffUseInParam.class);
            // The leave is recorded under the number, date and bill of the releasing event.
            leaveParam.setChangeEventNumber(event.getDynamicObject("changeevent").getString("number"));
            leaveParam.setEffDate(event.getDate("effdt"));
            leaveParam.setBizBillId(event.getLong("perevent"));
            leaveParam.setBeforeChange(Boolean.FALSE);
            // This flag stops getMoveOutDepEmpIdList from closing org-person staff info a second
            // time for this leave.
            leaveParam.setUpdate(true);
            moveOutParamList.add(leaveParam);
        }

        this.staffTry(moveOutParamList);
        this.staffConfirm(moveOutParamList);
    }

    /**
     * Saves the five lists of new rows built in this batch.
     */
    private void addData() {
        personStaffInfoService.save(personStaffInfoList);
        orgUseStaffDetailService.save(orgUseStaffDetailList);
        muldimUseStaffService.save(muldimUseStaffList);
        personChangeEventService.save(personChangeEventList);
        orgPersonStaffInfoService.save(orgPersonStaffInfoList);
    }

    /**
     * delEffect removes effect and offer details, multi-dimension rows and change events.
     * delSchedul removes scheduled person staff info, details, multi-dimension rows and change
     * events. delPerson removes the bills' person staff info ids. The callers pass: staffConfirm
     * true, false, false; staffRollback false, true, false; msgEffect and abortMoveChangeProcess
     * true, true, false; abortInAddProcess true, true, true.
     */
    private void delData(StaffBillDataBO staffBillDataBO, boolean delEffect, boolean delSchedul, boolean delPerson) {
        if (delEffect) {
            orgUseStaffDetailService.deleteByIds(getListDynId(staffBillDataBO.getEffectOrgUseStaffDetailList()));
            muldimUseStaffService.deleteByIds(getListDynId(staffBillDataBO.getEffectMuldimUseStaffList()));
            personChangeEventService.deleteByIds(staffBillDataBO.getEffectChangeEventIdList());

            orgUseStaffDetailService.deleteByIds(getListDynId(staffBillDataBO.getOfferOrgUseStaffList()));
            muldimUseStaffService.deleteByIds(getListDynId(staffBillDataBO.getOfferMuldimUseStaffList()));
            personChangeEventService.deleteByIds(staffBillDataBO.getOfferEventIdList());
        }
        if (delSchedul) {
            personStaffInfoService.deleteByIds(getListDynId(staffBillDataBO.getSchedulEffectPersonStaffList()));
            orgUseStaffDetailService.deleteByIds(getListDynId(staffBillDataBO.getSchedulEffectOrgUseStaffDetailList()));
            muldimUseStaffService.deleteByIds(getListDynId(staffBillDataBO.getSchedulEffectMuldimUseStaffList()));
            personChangeEventService.deleteByIds(staffBillDataBO.getSchedulEffectChangeEventIdList());
        }
        if (delPerson) {
            personStaffInfoService.deleteByIds(staffBillDataBO.getPersonStaffIdList());
        }
    }

    /**
     * Marks each effecting row status 2, with leffdt looked up by its orgperson_id. The rows
     * change only in memory; the caller writes them. Arrays.asList returns a fixed-size view of
     * the queried array.
     */
    private List<DynamicObject> getSchedulInvalidOrgPersonStaffInfo(List<Long> depEmpIdList, Map<Long, Date> depEmpIdToLeffdt) {
        List<DynamicObject> schedulInvalidData = Lists.newArrayListWithExpectedSize(depEmpIdList.size());
        if (depEmpIdList.size() == 0) {
            return schedulInvalidData;
        }

        DynamicObject[] schedulInvalidOrgPersonStaffInfos = OrgPersonStaffInfoRepository.getInstance().queryEffectDataByDepempId(depEmpIdList);
        if (schedulInvalidOrgPersonStaffInfos == null || schedulInvalidOrgPersonStaffInfos.length == 0) {
            return schedulInvalidData;
        }

        for (DynamicObject dyn : schedulInvalidOrgPersonStaffInfos) {
            dyn.set("status", "2");
            dyn.set("leffdt", depEmpIdToLeffdt.get(dyn.getLong("orgperson_id")));
        }

        return Arrays.asList(schedulInvalidOrgPersonStaffInfos);
    }

    /**
     * An event row is built only when the event number has a staff activity; the detail and
     * multi-dimension rows are written either way.
     */
    private void buildPersonChangeEvent(StaffUseInParam staffUseInParam, Long personStaffInfoId, Long orgUseStaffDetailId) {
        DynamicObject personChangeEvent = new DynamicObject(personChangeEventEntityType);
        if (staffActivityMap.containsKey(staffUseInParam.getChangeEventNumber())) {
            personChangeEvent.set("changeevent", staffActivityMap.get(staffUseInParam.getChangeEventNumber()).get("id"));
            personChangeEvent.set("eventtype", staffActivityMap.get(staffUseInParam.getChangeEventNumber()).get("staffactivitytype"));
            Long personChangeEventId = ID.genLongId();
            personChangeEvent.set("id", personChangeEventId);
            personChangeEvent.set("staffperson", personStaffInfoId);
            personChangeEvent.set("orgusestaffdetail", orgUseStaffDetailId);
            personChangeEvent.set("perevent", staffUseInParam.getBizBillId());
            personChangeEvent.set("effdt", HRDateTimeUtils.truncateDate(staffUseInParam.getEffDate()));
            personChangeEvent.set("creator", RequestContext.get().getCurrUserId());
            personChangeEvent.set("createtime", new Date());

            personChangeEventList.add(personChangeEvent);
        }
    }

    /**
     * Builds one row for each dimension whose parameter value has a detail in the parameter's org.
     * For example, job 5 in org 10 finds the detail under job, 10, 5 and stores its id and bo. A
     * null value, or one with no detail, skips that dimension.
     */
    private void buildMuldimUseStaff(StaffUseInParam staffUseInParam,
                                                                                      Long personStaffInfoId,
                                                                                      DynamicObject orgUseStaffDetail) throws Exception {

        // Release scenes copy the dep-emp's occupied rows instead of matching dimensions.
        if (isReleaseStaffScene(staffUseInParam)) {
            buildReleaseMuldimUseStaff(staffUseInParam, personStaffInfoId, orgUseStaffDetail);
            return;
        }

        for (Map.Entry<String, Map<Long, Map<Long, DynamicObject>>> orgToMuldimUseStaff : orgToMuldimUseStaffMap.entrySet()) {
            Map<Long, DynamicObject> sameOrgMuldimUseStaff = orgToMuldimUseStaff.getValue().get(staffUseInParam.getOrgTeamId());
            String dimensionKey = orgToMuldimUseStaff.getKey();
            Method method = dimensionMethodMap.get(dimensionKey);

            if (sameOrgMuldimUseStaff != null && !sameOrgMuldimUseStaff.isEmpty()) {
                    DynamicObject muldimUseStaff = new DynamicObject(muldimUseStaffEntityType);
                    Long muldimUseStaffId = ID.genLongId();
                    muldimUseStaff.set("id", muldimUseStaffId);
                    muldimUseStaff.set("personstaffinfo", personStaffInfoId);
                    muldimUseStaff.set("orgusestaffdetail", orgUseStaffDetail.getLong("id"));

                    if (method != null) {
                        // A null or unknown getter result finds no detail, and the dimension is
                        // skipped.
                        if (sameOrgMuldimUseStaff.get(method.invoke(staffUseInParam)) == null) {
                            continue;
                        }
                        muldimUseStaff.set("muldimendetail", sameOrgMuldimUseStaff.get(method.invoke(staffUseInParam)).getLong("id"));
                        muldimUseStaff.set("bo", sameOrgMuldimUseStaff.get(method.invoke(staffUseInParam)).getLong("bo"));
                    } else {
                        // For dynamic dimensions a missing value, or one with no detail for this
                        // org, is skipped the same way.
                        Object otherDimensionValue = staffUseInParam.getOther().get(dimensionKey);
                        if (otherDimensionValue == null || sameOrgMuldimUseStaff.get(otherDimensionValue) == null) {
                            continue;
                        }
                        muldimUseStaff.set("muldimendetail", sameOrgMuldimUseStaff.get(getStaffUseInParamOtherDimension(staffUseInParam, dimensionKey)).getLong("id"));
                        muldimUseStaff.set("bo", sameOrgMuldimUseStaff.get(getStaffUseInParamOtherDimension(staffUseInParam, dimensionKey)).getLong("bo"));
                    }

                    // Without a staff activity for the event number, the staff type defaults to 1,
                    // as for the detail.
                    if (staffActivityMap.containsKey(staffUseInParam.getChangeEventNumber())) {
                        muldimUseStaff.set("stafftype", staffActivityMap.get(staffUseInParam.getChangeEventNumber()).get("controltype"));
                    } else {
                        muldimUseStaff.set("stafftype", "1");
                    }

                    muldimUseStaff.set("status", orgUseStaffDetail.getString("status"));

                    // After setting creator and time, the dates are replaced by the detail's, so
                    // both rows share one period, including any end set from releasing data.
                    setEffdtAndCreator(muldimUseStaff, staffUseInParam);
                    muldimUseStaff.set("effdt", orgUseStaffDetail.getDate("effdt"));
                    muldimUseStaff.set("leffdt", orgUseStaffDetail.getDate("leffdt"));
                    muldimUseStaffList.add(muldimUseStaff);
            }
        }
    }

    /**
     * The org's use-org detail is always present here because init removed parameters without one.
     * For 1020_S and 1060_S, the end date and status may change afterwards.
     */
    private DynamicObject buildOrgUseStaffDetail(StaffUseInParam staffUseInParam, Long personStaffInfoId, String status) {
        DynamicObject orgUseStaffDetail = new DynamicObject(orgUseStaffDetailEntityType);
        Long orgUseStaffDetailId = ID.genLongId();
        orgUseStaffDetail.set("id", orgUseStaffDetailId);
        orgUseStaffDetail.set("useorg", staffUseInParam.getOrgTeamId());
        orgUseStaffDetail.set("useorgdetail", userOrgDetailMap.get(staffUseInParam.getOrgTeamId()).getLong("id"));
        orgUseStaffDetail.set("bo", userOrgDetailMap.get(staffUseInParam.getOrgTeamId()).getLong("bo"));
        orgUseStaffDetail.set("personstaffinfo", personStaffInfoId);
        // A null dep-emp leaves orgperson unset; a zero one is still stored.
        if (Objects.nonNull(staffUseInParam.getDepEmpId())) {
            orgUseStaffDetail.set("orgperson", staffUseInParam.getDepEmpId());
        }
        if (staffActivityMap.containsKey(staffUseInParam.getChangeEventNumber())) {
            orgUseStaffDetail.set("stafftype", staffActivityMap.get(staffUseInParam.getChangeEventNumber()).get("controltype"));
        } else {
            orgUseStaffDetail.set("stafftype", "1");
        }
        orgUseStaffDetail.set("status", status);

        setEffdtAndCreator(orgUseStaffDetail, staffUseInParam);

        if (HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1020_S") || HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1060_S")) {
            setStatusAndEffctDateByReleasingData(staffUseInParam.getDepEmpId(), orgUseStaffDetail);
        }

        orgUseStaffDetailList.add(orgUseStaffDetail);
        return orgUseStaffDetail;
    }

    /**
     * Uses the first releasing event found, checked in the order 1070_S, 1080_S, 1030_S, 1040_S.
     * The end date is the day before that event's effective date. If that end falls before the
     * detail's own effective date the status is -1, otherwise 2. Example: a detail effective on
     * day D with a release on D gets end D minus one and status -1; a release on D plus three
     * gives end D plus two and status 2.
     */
    private void setStatusAndEffctDateByReleasingData(Long depEmpId, DynamicObject orgUseStaffDetail) {
        if (isEmptyOfLong(depEmpId)) {
            return;
        }

        Map<String, DynamicObject> releasingData = depEmpIdToReleasingDataMap.get(depEmpId);

        if (releasingData == null) {
            return;
        }

        DynamicObject event = depEmpIdToReleasingDataMap.getOrDefault(depEmpId, new HashMap<>()).get("1070_S");
        if (event == null) {
            event = depEmpIdToReleasingDataMap.getOrDefault(depEmpId, new HashMap<>()).get("1080_S");
        }
        if (event == null) {
            event = depEmpIdToReleasingDataMap.getOrDefault(depEmpId, new HashMap<>()).get("1030_S");
        }
        if (event == null) {
            event = depEmpIdToReleasingDataMap.getOrDefault(depEmpId, new HashMap<>()).get("1040_S");
        }
        if (event == null) {
            return;
        }
        Date effdt = event.getDate("effdt");
        Date leffdt = HRDateTimeUtils.addDay(effdt, -1L);
        orgUseStaffDetail.set("leffdt", leffdt);
        if (HRDateTimeUtils.dayBefore(leffdt, orgUseStaffDetail.getDate("effdt"))) {
            orgUseStaffDetail.set("status", "-1");
        } else {
            orgUseStaffDetail.set("status", "2");
        }
    }

    /**
     * Copies the parameter's ids and fixed dimensions. Then every other-map entry whose key
     * DynamicDimensionEnum.match recognizes is set into the field of the same name.
     */
    private void buildOrgPersonStaffInfo(Long personStaffInfoId, StaffUseInParam staffUseInParam, String status) {
        DynamicObject orgPersonStaffInfo = new DynamicObject(orgPersonStaffInfoEntityType);
        Long orgPersonStaffInfoId = ID.genLongId();
        orgPersonStaffInfo.set("id", orgPersonStaffInfoId);
        orgPersonStaffInfo.set("personstaffinfo", personStaffInfoId);
        orgPersonStaffInfo.set("candidate", staffUseInParam.getCandidateId());
        orgPersonStaffInfo.set("person", staffUseInParam.getPersonId());
        orgPersonStaffInfo.set("orgperson", staffUseInParam.getDepEmpId());
        orgPersonStaffInfo.set("orgteam", staffUseInParam.getOrgTeamId());
        orgPersonStaffInfo.set("dutyworkrole", staffUseInParam.getDutyWorkRoleId());
        orgPersonStaffInfo.set("job", staffUseInParam.getJobId());
        orgPersonStaffInfo.set("laborrelType", staffUseInParam.getLaborRelTypeId());

        orgPersonStaffInfo.set("status", status);

        setEffdtAndCreator(orgPersonStaffInfo, staffUseInParam);
        Map<String, Object> other = staffUseInParam.getOther();
        other.forEach((basicdata, value) -> {
            DynamicDimensionEnum match = DynamicDimensionEnum.match(basicdata);
            if (match != null) {
                orgPersonStaffInfo.set(basicdata, value);
            }
        });
        orgPersonStaffInfoList.add(orgPersonStaffInfo);
    }
    /**
     * Registers the new id under the person key, so later parameters of this batch for the same
     * person reuse it.
     */
    private Long buildPersonStaffInfo(StaffUseInParam staffUseInParam, String status) {
        DynamicObject personStaffInfo = new DynamicObject(personStaffInfoEntityType);
        Long personStaffInfoId = ID.genLongId();
        personStaffInfo.set("id", personStaffInfoId);
        personStaffInfo.set("person", staffUseInParam.getPersonId());
        personStaffInfo.set("candidate", staffUseInParam.getCandidateId());
        personStaffInfo.set("status", status);
        setEffdtAndCreator(personStaffInfo, staffUseInParam);
        personStaffInfoList.add(personStaffInfo);

        Long personKey = getPersonKey(staffUseInParam);
        personStaffInfoMap.put(personKey, personStaffInfoId);
        return personStaffInfoId;
    }

    /**
     * Runs one query per dimension key, using all org ids and that dimension's values. Rows
     * without the dimension object or with a zero org boid are dropped; on a duplicate org and
     * value, the first row is kept.
     */
    private Map<String, Map<Long, Map<Long, DynamicObject>>> getOrgToMuldimUseStaffMap(List<Long> orgIds, Map<String, List<Long>> dimensionMap) {
        Map<String, Map<Long, Map<Long, DynamicObject>>> result = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> dimension : dimensionMap.entrySet()) {
            DynamicObject[] muldimUseStaffs = MuldimDetailRepository.getInstance().queryMuldimDetailData(orgIds, dimension.getValue(), dimension.getKey());

            Map<Long, Map<Long, DynamicObject>> orgToMuldimUseStaff = Arrays.stream(muldimUseStaffs)
                    .filter(dyn -> dyn.getDynamicObject(dimension.getKey()) != null)
                    .filter(dyn -> dyn.getLong("useorg.boid") != 0L)
                    .collect(Collectors.groupingBy(
                            muldimUseStaff -> muldimUseStaff.getLong("useorg.boid"),
                            Collectors.toMap(
                                    muldimUseStaff -> muldimUseStaff.getDynamicObject(dimension.getKey()).getLong("id"),
                                    muldimUseStaff -> muldimUseStaff,
                                    (v1, v2) -> v1)));

            result.put(dimension.getKey(), orgToMuldimUseStaff);
        }
        return result;
    }

    /**
     * Numbers without a staff activity stay absent, so the builders default the staff type to 1
     * and write no change event for them.
     */
    private Map<String, DynamicObject> getStaffActivityMap(List<String> changeEventNumbers) {
        Map<String, DynamicObject> staffActivityMap = StaffActivityHelper.getStaffActivityMap();

        Map<String, DynamicObject> result = new HashMap<>(16);
        for (String changeEventNumber : changeEventNumbers) {
            DynamicObject changeEvent = staffActivityMap.get(changeEventNumber);
            if (changeEvent != null) {
                result.put(changeEventNumber, changeEvent);
            }
        }

        return result;
    }

    /**
     * Keeps the first detail when an org has duplicates; an org with no detail is absent, which
     * init uses to drop its parameters.
     */
    private Map<Long, DynamicObject> getUserOrgDetailMap(List<Long> orgIds) {
        DynamicObject[] useOrgDetails = UseOrgDetailRepository.getInstance().queryUseOrgDetailSimpleData(orgIds);
        return Arrays.asList(useOrgDetails).stream()
                .collect(Collectors.toMap(
                        useOrgDetail -> useOrgDetail.getLong("useorg.boid"),
                        useOrgDetail -> useOrgDetail, (v1, v2) -> v1));
    }

    /**
     * Sets the truncated effective date, OrgDateTimeUtil.BSLED as the end date, the current user
     * and the current time. Callers may overwrite the dates afterwards.
     */
    private void setEffdtAndCreator(DynamicObject basedata, StaffUseInParam staffUseInParam) {
        basedata.set("effdt", HRDateTimeUtils.truncateDate(staffUseInParam.getEffDate()));
        basedata.set("leffdt", OrgDateTimeUtil.BSLED);
        basedata.set("creator", RequestContext.get().getCurrUserId());
        basedata.set("createtime", new Date());
    }

    private List<Long> getListDynId(List<DynamicObject> list) {
        return list.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

    private List<DynamicObject> setStatus(List<DynamicObject> list, String status) {
        for (DynamicObject dynamicObject : list) {
            dynamicObject.set("status", status);
        }
        return list;
    }

    /**
     * Both null and zero count as no id throughout this class.
     */
    private boolean isEmptyOfLong(Long value) {
        return value == null || value == 0L;
    }

    /**
     * 获取单据ID到人员编制信息ID的映射
     */
    private Map<Long, Long> getBillToPersonIdMap(List<StaffUseInParam> staffUseInParamList) {
        // Maps each bill to a person staff info id. The bill's change event supplies one, and a
        // record matched by person key supplies another; the person-key match wins. If both exist
        // and differ, the event's record is queued for deletion. Example: bill 7 whose event
        // points at record 100, for person 55 who owns record 200, maps to 200 and queues 100.
        List<Long> bizBillIdList = staffUseInParamList.stream().map(StaffUseInParam::getBizBillId).collect(Collectors.toList());
        DynamicObject[] events = personChangeEventService.queryByBizBillIds(bizBillIdList);
        Map<Long, Long> billToPersonIdMap = Maps.newHashMapWithExpectedSize(staffUseInParamList.size());

        for (DynamicObject event : events) {
            long bizBillId = event.getLong("perevent");
            long staffPerson = event.getLong("staffperson.id");
            billToPersonIdMap.put(bizBillId, staffPerson);
        }

        List<Long> personIdList = staffUseInParamList.stream().filter(staffUseInParam -> !isEmptyOfLong(staffUseInParam.getPersonId())).map(StaffUseInParam::getPersonId).collect(Collectors.toList());
        List<Long> candidateIdList = staffUseInParamList.stream().filter(staffUseInParam -> !isEmptyOfLong(staffUseInParam.getCandidateId())).map(StaffUseInParam::getCandidateId).collect(Collectors.toList());
        DynamicObject[] staffPersons = PersonStaffInfoRepository.getInstance().queryBaseInfoByPersonIdsOrCandidateId(personIdList, candidateIdList);
        Map<Long, Long> personIdToStaffPersonIdMap = Maps.newHashMapWithExpectedSize(staffPersons.length);

        for (DynamicObject person : staffPersons) {
            Long id = person.getLong("id");
            Long personKey = getPersonKey(person);
            personIdToStaffPersonIdMap.put(personKey, id);
        }

        for (StaffUseInParam staffUseInParam : staffUseInParamList) {
            Long bizBillId = staffUseInParam.getBizBillId();
            Long personKey = getPersonKey(staffUseInParam);
            Long staffPersonFromEvent = billToPersonIdMap.get(bizBillId);
            Long staffPersonFromPersonId = personIdToStaffPersonIdMap.get(personKey);

            // When neither source finds a record the bill maps to null, and getPersonStaffInfoId
            // then builds a new one.
            Long staffPerson = isEmptyOfLong(staffPersonFromPersonId) ? staffPersonFromEvent : staffPersonFromPersonId;
            billToPersonIdMap.put(bizBillId, staffPerson);
            if (!isEmptyOfLong(staffPersonFromEvent) && !isEmptyOfLong(staffPersonFromPersonId)&& !staffPersonFromEvent.equals(staffPersonFromPersonId)) {
                needDelStaffPerson.add(staffPersonFromEvent);
            }
        }

        return billToPersonIdMap;
    }

    private Long getPersonKey(StaffUseInParam staffUseInParam) {
        Long personId = staffUseInParam.getPersonId();
        Long candidateId = staffUseInParam.getCandidateId();
        return isEmptyOfLong(personId) ? candidateId : personId;
    }

    /**
     * Uses the same rule as for a parameter, read from person_id and candidate_id, so stored
     * records and parameters produce matching keys.
     */
    private Long getPersonKey(DynamicObject person) {
        long personId = person.getLong("person_id");
        long candidateId = person.getLong("candidate_id");
        return isEmptyOfLong(personId) ? candidateId : personId;
    }

    /**
     * Unboxes the value; the caller checks it is not null first, because a null would fail here.
     */
    private long getStaffUseInParamOtherDimension(StaffUseInParam staffUseInParam, String dimensionKey) {
        Map<String, Object> other = staffUseInParam.getOther();
        return (Long) other.get(dimensionKey);
    }

    /**
     * Copies each row of the occupied detail into a new row with a new id, pointing at the new
     * person staff info and detail and taking the detail's status and dates. The dep-emp id can be
     * unboxed because buildAndSaveData skips release scenes that have no occupied detail.
     */
    private void buildReleaseMuldimUseStaff(StaffUseInParam staffUseInParam, Long personStaffInfoId, DynamicObject orgUseStaffDetail) {
        long depEmpId = staffUseInParam.getDepEmpId();
        List<DynamicObject> muldimUseStaffListOld = depEmpIdToOldMuldimUseStaffMap.get(depEmpId);

        if (CollectionUtils.isEmpty(muldimUseStaffListOld)) {
            return;
        }

        for (DynamicObject muldimUseStaffOld : muldimUseStaffListOld) {
            DynamicObject muldimUseStaff = new DynamicObject(muldimUseStaffEntityType);
            HRDynamicObjectUtils.copy(muldimUseStaffOld, muldimUseStaff);

            Long muldimUseStaffId = ID.genLongId();
            muldimUseStaff.set("id", muldimUseStaffId);
            muldimUseStaff.set("personstaffinfo", personStaffInfoId);
            muldimUseStaff.set("orgusestaffdetail", orgUseStaffDetail);

            if (staffActivityMap.containsKey(staffUseInParam.getChangeEventNumber())) {
                muldimUseStaff.set("stafftype", staffActivityMap.get(staffUseInParam.getChangeEventNumber()).get("controltype"));
            } else {
                muldimUseStaff.set("stafftype", "1");
            }

            muldimUseStaff.set("status", orgUseStaffDetail.getString("status"));
            setEffdtAndCreator(muldimUseStaff, staffUseInParam);
            muldimUseStaff.set("effdt", orgUseStaffDetail.getDate("effdt"));
            muldimUseStaff.set("leffdt", orgUseStaffDetail.getDate("leffdt"));
            muldimUseStaffList.add(muldimUseStaff);
        }
    }

    /**
     * The four change event numbers treated as releasing staff.
     */
    private boolean isReleaseStaffScene(StaffUseInParam staffUseInParam) {
        return HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1030_S") ||
                HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1040_S") ||
                HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1070_S") ||
                HRStringUtils.equals(staffUseInParam.getChangeEventNumber(), "1080_S");
    }

    /**
     * Loads the detail each non-empty dep-emp occupies, plus that detail's multi-dimension rows
     * grouped by detail id. Collectors.toMap throws IllegalStateException if two details share one
     * dep-emp.
     */
    private void getOldUseStaffMap(List<StaffUseInParam> staffUseInParamList) {
        List<Long> depEmpIdList = new ArrayList<>();
           for (StaffUseInParam staffUseInParam : staffUseInParamList) {
               Long depEmpId = staffUseInParam.getDepEmpId();
               if (depEmpId != null && depEmpId != 0) {
                   depEmpIdList.add(depEmpId);
               }
           }

           StaffBillDataBO staffBillDataBO = new StaffBillDataBO();
           List<DynamicObject> orgUseStaffDetailList = staffBillDataBO.getOccupyData(depEmpIdList);
           List<DynamicObject> muldimUseStaffs = staffBillDataBO.getMuldimUseStaff(orgUseStaffDetailList);

           depEmpIdToOldOrgUseStaffDetailMap = orgUseStaffDetailList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("orgperson_id"), dyn -> dyn));
           Map<Long, List<DynamicObject>> orgUseStaffDetailToMulDimUseStaffDetailListMap= muldimUseStaffs.stream()
                   .collect(Collectors.groupingBy(muldimUseStaff -> muldimUseStaff.getLong("orgusestaffdetail.id")));
           depEmpIdToOldOrgUseStaffDetailMap.forEach((depEmpId, orgUseStaffDetail) -> {
               List<DynamicObject> orgUseStaffMuldimUseStaffs = orgUseStaffDetailToMulDimUseStaffDetailListMap.get(orgUseStaffDetail.getLong("id"));
               depEmpIdToOldMuldimUseStaffMap.put(depEmpId, orgUseStaffMuldimUseStaffs);
           });
    }
}
