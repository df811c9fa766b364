/*
 * Builds a linked chain of staffing-occupancy services for one batch of query parameters and loads
 * the shared data each node needs before the chain runs. The constructor creates the fixed nodes
 * (organization team, duty org, position, job, labor relation type) and one extra node per
 * configured dimension. getOccupyService links them in that order, then runs the loading steps in
 * a set order. First it hands out all enabled and audited staff cases. Next it groups the query
 * parameters and the existing staff records by each node's key, then calls the rule engine and
 * finally loads two per-organization system parameters. The head node is returned for the caller
 * to run.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.staff.MuldimUseStaffRepository;
import kd.hr.haos.business.domain.repository.staff.OrgUseStaffDetailRepository;
import kd.hr.haos.business.domain.repository.staff.PersonStaffInfoRepository;
import kd.hr.haos.business.domain.repository.staff.StaffCaseRepository;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.domain.service.impl.staff.StaffProjectServiceImpl;
import kd.hr.haos.business.domain.service.staff.IStaffProjectService;
import kd.hr.haos.business.service.staff.bean.StaffCallRuleEngineParamBo;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRStringUtils;

public class StaffOccupyServiceCreator {

    private static final Log logger = LogFactory.getLog(StaffOccupyServiceCreator.class);

    /**
     * 查询参数
     */
    private List<StaffQueryInParam> staffQueryInParams;

    /**
     * Repository singletons and the project service used during chain building: person staff info,
     * effective staff details, their multi-dimension rows, admin org lookup and the batch
     * rule-engine call.
     */
    private PersonStaffInfoRepository personStaffInfoRepository = PersonStaffInfoRepository.getInstance();
    private OrgUseStaffDetailRepository useStaffInfoRepository = OrgUseStaffDetailRepository.getInstance();
    private MuldimUseStaffRepository muldimUseStaffRepository = MuldimUseStaffRepository.getInstance();
    private AdOrgRepository adOrgRepository = AdOrgRepository.getInstance();
    private IStaffProjectService projectService = new StaffProjectServiceImpl();
    /**
     * 编制组织占用
     */
    private UseOrgOccupyChain useOrgOccupyChain;

    private DutyOrgOccupyChain dutyOrgOccupyChain;
    /**
     * 职位占用
     */
    private PositionOccupyChain positionOccupyChain;

    /**
     * 职务占用
     */
    private JobOccupyChain jobOccupyChain;

    /**
     * 用工关系类型
     */
    private LaborRelTypeOccupyChain laborRelTypeOccupyChain;

    /**
     * 第一个多维度占用
     */
    private FirstDimensionChain firstDimensionChain;

    /**
     * 第二个多维度占用
     */
    private SecondDimensionChain secondDimensionChain;

    /**
     * 第三个多维度占用
     */
    private ThirdDimensionChain thirdDimensionChain;

    /**
     * 第四个多维度占用
     */
    private FourthDimensionChain fourthDimensionChain;

    /**
     * 第五个多维度占用
     */
    private FifthDimensionChain fifthDimensionChain;

    /**
     * Filled by buildQueryParamGroupMap with the candidate id of every parameter that has one; a
     * non-empty list makes buildBeforeGroupMap take the candidate lookup path.
     */
    private List<Long> candidateIds = Lists.newArrayListWithExpectedSize(16);

    /**
     * Receives getDepEmpId() of every parameter whose candidate id is null, so it can hold null
     * entries; it is queried only when candidateIds is empty.
     */
    private List<Long> depEmpIds = Lists.newArrayListWithExpectedSize(16);

    /**
     * 去重编制组织团队id
     */
    private Set<Long> orgTeamIds = Sets.newHashSetWithExpectedSize(16);

    /**
     * 多维度占用服务
     */
    private List<AbstractMultiOccupyService> multiOccupyServices = Lists.newArrayListWithExpectedSize(16);

    /**
     * Each node gets the same parameter list, and the duty org node also holds a reference to the
     * organization team node. initMultiOccupyServices runs a dimension query here, so construction
     * fails with KDBizException on an unknown dimension value.
     */
    public StaffOccupyServiceCreator(List<StaffQueryInParam> staffQueryInParams){
        this.staffQueryInParams = staffQueryInParams;

        this.useOrgOccupyChain = new UseOrgOccupyChain(staffQueryInParams);
        this.dutyOrgOccupyChain = new DutyOrgOccupyChain(useOrgOccupyChain, staffQueryInParams);
        this.positionOccupyChain = new PositionOccupyChain(staffQueryInParams);
        this.jobOccupyChain = new JobOccupyChain(staffQueryInParams);
        this.laborRelTypeOccupyChain = new LaborRelTypeOccupyChain(staffQueryInParams);

        //多维度占用链
        initMultiOccupyServices(staffQueryInParams);
    }

    /**
     * Returns a new creator on each call rather than a shared one, because the creator keeps
     * per-batch state in its id lists and group maps.
     */
    public static StaffOccupyServiceCreator getInstance(List<StaffQueryInParam> staffQueryInParams){
        return new StaffOccupyServiceCreator(staffQueryInParams);
    }

    /**
     * 构建占用链
     * @return 占用链首节点
     */
    public AbstractStaffOccupyService getOccupyService(){
        // Fixed link order: organization team, duty org, position, job, labor relation type, then
        // the dimension nodes in the order they were read from the dimension table.
        useOrgOccupyChain.setNextOccupyService(dutyOrgOccupyChain);
        dutyOrgOccupyChain.setNextOccupyService(positionOccupyChain);
        positionOccupyChain.setNextOccupyService(jobOccupyChain);
        jobOccupyChain.setNextOccupyService(laborRelTypeOccupyChain);

        //多维度
        int dimensionNums = multiOccupyServices.size();
        // With one dimension node it becomes the tail; with none the labor relation type node
        // stays the tail.
        if(dimensionNums == 1){
            laborRelTypeOccupyChain.setNextOccupyService(multiOccupyServices.get(0));
        }else if(dimensionNums == 0){
            //不做处理
        }else {
            // The loop stops one short of the last index because each pass links i to i+1. With
            // three dimension nodes s0, s1 and s2: at i=0 labor links to s0 and s0 links to s1; at
            // i=1 s1 links to s2.
            for (int i = 0; i < dimensionNums -1; i++) {
                if(i == 0){
                    //用工关系占用服务和多维度关联占用服务进行关联
                    laborRelTypeOccupyChain.setNextOccupyService(multiOccupyServices.get(i));
                }
                multiOccupyServices.get(i).setNextOccupyService(multiOccupyServices.get(i+1));
            }
        }

        //下发全部编制数据
        buildDepEmpIdStaffCaseMap();

        //查询参数,根据团队分组
        buildQueryParamGroupMap();

        //构建查询前的数据分组map
        buildBeforeGroupMap();

        //结果值重新构造
        rebuildOccupyResultMap();

        //构建特殊规则占用
        buildSpecialRule();

        //系统参数
        querySystemParam();

        // Callers start processing from the organization team node, which reaches the rest through
        // the links set above.
        return useOrgOccupyChain;
    }

    /**
     * 将全部启用且已审核的编制数据下发到各占用服务
     */
    private void buildDepEmpIdStaffCaseMap(){
        // One list is built from the query result and the same reference is passed to every node
        // except the duty org node, which is not given staff cases here.
        DynamicObject[] allStaffCaseDyns = StaffCaseRepository.getInstance().queryAllEnableAndAuditDyns();
        List<DynamicObject> staffCaseDynList = Arrays.stream(allStaffCaseDyns).collect(Collectors.toList());

        this.useOrgOccupyChain.setAllStaffCaseDynList(staffCaseDynList);
        this.positionOccupyChain.setAllStaffCaseDynList(staffCaseDynList);
        this.jobOccupyChain.setAllStaffCaseDynList(staffCaseDynList);
        this.laborRelTypeOccupyChain.setAllStaffCaseDynList(staffCaseDynList);
        this.multiOccupyServices.forEach(temp -> temp.setAllStaffCaseDynList(staffCaseDynList));
    }

    /**
     * 查询参数,根据团队分组
     */
    private void buildQueryParamGroupMap(){
        //key:orgTeamId
        Map<String, List<StaffQueryInParam>> useOrgGroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:dutyWorkRoleId
        Map<String, List<StaffQueryInParam>> positionGroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:orgTeamId-jobId
        Map<String, List<StaffQueryInParam>> jobGroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:orgTeamId-laborRelTypeId
        Map<String, List<StaffQueryInParam>> laborGroupMap = Maps.newHashMapWithExpectedSize(16);

        //第一个基础字段
        Map<String, List<StaffQueryInParam>> firstDimensionMap = Maps.newHashMapWithExpectedSize(16);

        //第二个基础字段
        Map<String, List<StaffQueryInParam>> secondDimensionMap = Maps.newHashMapWithExpectedSize(16);

        //第三个基础字段
        Map<String, List<StaffQueryInParam>> thirdDimensionMap = Maps.newHashMapWithExpectedSize(16);

        //第四个基础字段
        Map<String, List<StaffQueryInParam>> fourthDimensionMap = Maps.newHashMapWithExpectedSize(16);

        //第五个基础字段
        Map<String, List<StaffQueryInParam>> fifthDimensionMap = Maps.newHashMapWithExpectedSize(16);

        // One pass over the parameters fills every group map, the distinct team id set and the id
        // lists together.
        for(StaffQueryInParam staffQueryInParam : staffQueryInParams){
            this.orgTeamIds.add(staffQueryInParam.getOrgTeamId());

            //根据组织团队进行分组
            buildStaffGroupMap(staffQueryInParam, useOrgGroupMap, String.valueOf(staffQueryInParam.getOrgTeamId()));
            //根据岗位进行分组
            buildStaffGroupMap(staffQueryInParam, positionGroupMap, String.valueOf(staffQueryInParam.getDutyWorkRoleId()));
            //根据职务进行分组
            buildDimensionGroupMap(staffQueryInParam, jobGroupMap, String.valueOf(staffQueryInParam.getJobId()));
            //根据用工关系类型进行分组
            buildDimensionGroupMap(staffQueryInParam, laborGroupMap, String.valueOf(staffQueryInParam.getLaborRelTypeId()));

            //多维度分组
            Map<String, Object> other = staffQueryInParam.getOther();
            // getOther() must return a non-null map, because it is read here without a check and
            // written again in buildSpecialRule. Its dimension values must be Long or absent, or
            // the cast throws. An absent value becomes the string "null" through
            // String.valueOf(Object). For team 10 that gives the key "10-null", so parameters
            // without that dimension still share one group.
            Long basicdata1 = (Long) other.get(DynamicDimensionEnum.basicData1.getDimenSionIdentity());
            Long basicdata2 = (Long) other.get(DynamicDimensionEnum.basicData2.getDimenSionIdentity());
            Long basicdata3 = (Long) other.get(DynamicDimensionEnum.basicData3.getDimenSionIdentity());
            Long basicdata4 = (Long) other.get(DynamicDimensionEnum.basicData4.getDimenSionIdentity());
            Long basicdata5 = (Long) other.get(DynamicDimensionEnum.basicData5.getDimenSionIdentity());

            buildDimensionGroupMap(staffQueryInParam, firstDimensionMap, String.valueOf(basicdata1));
            buildDimensionGroupMap(staffQueryInParam, secondDimensionMap, String.valueOf(basicdata2));
            buildDimensionGroupMap(staffQueryInParam, thirdDimensionMap, String.valueOf(basicdata3));
            buildDimensionGroupMap(staffQueryInParam, fourthDimensionMap, String.valueOf(basicdata4));
            buildDimensionGroupMap(staffQueryInParam, fifthDimensionMap, String.valueOf(basicdata5));

            // Each parameter lands in exactly one of the two id lists: the candidate list when a
            // candidate id is present, otherwise the employee list.
            if(staffQueryInParam.getCandidateId() != null){
                candidateIds.add(staffQueryInParam.getCandidateId());
            }else {
                depEmpIds.add(staffQueryInParam.getDepEmpId());
            }
        }

        // Position keys are the duty work role id alone, the team map is keyed by team id alone,
        // and job, labor and dimension keys are team id plus id.
        this.useOrgOccupyChain.setQueryParamGroupMap(useOrgGroupMap);
        this.positionOccupyChain.setQueryParamGroupMap(positionGroupMap);
        this.jobOccupyChain.setQueryParamGroupMap(jobGroupMap);
        this.laborRelTypeOccupyChain.setQueryParamGroupMap(laborGroupMap);
        // A dimension node exists only when initMultiOccupyServices found that dimension
        // configured, so its map is handed over only then and otherwise dropped.
        if(firstDimensionChain != null){
            this.firstDimensionChain.setQueryParamGroupMap(firstDimensionMap);
        }
        if(secondDimensionChain != null){
            this.secondDimensionChain.setQueryParamGroupMap(secondDimensionMap);
        }
        if(thirdDimensionChain != null){
            this.thirdDimensionChain.setQueryParamGroupMap(thirdDimensionMap);
        }
        if(fourthDimensionChain != null){
            this.fourthDimensionChain.setQueryParamGroupMap(fourthDimensionMap);
        }
        if(fifthDimensionChain != null){
            this.fifthDimensionChain.setQueryParamGroupMap(fifthDimensionMap);
        }
    }

    /**
     * 构建查询前的数据分组map
     */
    private void buildBeforeGroupMap(){
        logger.info("buildBeforeGroupMap.begin!");

        //key:useOrgId
        Map<String, List<DynamicObject>> beforeUseOrgGroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:dutyWorkRoleId
        Map<String, List<DynamicObject>> beforePositionGroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:useOrgId-jobId
        Map<String, List<DynamicObject>> beforeJobGroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:useOrgId-laborId
        Map<String, List<DynamicObject>> beforeLaborGroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:useOrgId-basicdata1
        Map<String, List<DynamicObject>> beforeBasicdata1GroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:useOrgId-basicdata2
        Map<String, List<DynamicObject>> beforeBasicdata2GroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:useOrgId-basicdata3
        Map<String, List<DynamicObject>> beforeBasicdata3GroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:useOrgId-basicdata4
        Map<String, List<DynamicObject>> beforeBasicdata4GroupMap = Maps.newHashMapWithExpectedSize(16);

        //key:useOrgId-basicdata5
        Map<String, List<DynamicObject>> beforeBasicdata5GroupMap = Maps.newHashMapWithExpectedSize(16);

        DynamicObject[] useStaffInfoArr = null;
        // When any parameter had a candidate id, only the candidate path is queried and depEmpIds
        // is not used at all.
        if(!CollectionUtils.isEmpty(candidateIds)){

            // Candidates are resolved in two hops: first their person staff records, then the
            // effective staff details that reference those records' ids.
            DynamicObject[] personInfoArr = this.personStaffInfoRepository.queryPersonStaffInfoCandidateIds(candidateIds);
            // Returning early here, or at the empty check below, leaves every node without a
            // before-group map, because the setters at the end are never reached.
            if(personInfoArr == null || personInfoArr.length == 0){
                return;
            }
            List<Long> staffPersonIds = Arrays.stream(personInfoArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            useStaffInfoArr = this.useStaffInfoRepository.queryEffStaffByStaffPersonId(staffPersonIds);
        }else if(!CollectionUtils.isEmpty(depEmpIds)){
            //通过员工id获取到编制信息
            useStaffInfoArr = this.useStaffInfoRepository.queryEffStaffInfoByDepId(depEmpIds);
        }

        //不存在编制数据,不用处理
        if(useStaffInfoArr == null || useStaffInfoArr.length == 0){
            return;
        }else {
            //获取到编制ids,进行编制组织分组
            List<Long> useStaffIds = Lists.newArrayListWithExpectedSize(useStaffInfoArr.length);
            // Every staff record is grouped by its use org id, and its id is collected to fetch
            // the multi-dimension rows attached to it.
            for (DynamicObject useStaffInfo : useStaffInfoArr){
                long useStaffId = useStaffInfo.getLong("id");
                useStaffIds.add(useStaffId);
                // getLong gives a primitive long here, so the key is always a number string and
                // never "null".
                long useOrgId = useStaffInfo.getLong("useorg.id");
                buildBeforeStaffGroupMap(useStaffInfo, beforeUseOrgGroupMap, String.valueOf(useOrgId));
            }

            //获取到多维度编制数据
            DynamicObject[] multiDimensionInfoArr = this.muldimUseStaffRepository.queryByOrgUseStaffDetailIds(useStaffIds);
            // The multi-dimension query result is iterated without a null check, so it must return
            // an array, possibly empty.
            for(DynamicObject multiDimensionInfo : multiDimensionInfoArr){
                //岗位分组
                if(multiDimensionInfo.getDynamicObject("muldimendetail.dutyworkrole") != null){
                    // Each multi-dimension row goes into one group at most: the first filled field
                    // in the order duty work role, job, labor relation type, then basic data 1 to
                    // 5. A row with both a job and a labor relation type is counted only under
                    // job. Basic data rows are grouped only when that dimension's node exists.
                    buildBeforeStaffGroupMap(multiDimensionInfo, beforePositionGroupMap, String.valueOf(multiDimensionInfo.getLong("muldimendetail.dutyworkrole.id")));
                }
                //职务分组
                else if(multiDimensionInfo.getDynamicObject("muldimendetail.job") != null){
                    buildBeforeDimensionGroupMap(multiDimensionInfo, beforeJobGroupMap, String.valueOf(multiDimensionInfo.getLong("muldimendetail.job.id")));
                }
                //用工关系类型分组
                else if(multiDimensionInfo.getDynamicObject("muldimendetail.laborreltype") != null){
                    buildBeforeDimensionGroupMap(multiDimensionInfo, beforeLaborGroupMap, String.valueOf(multiDimensionInfo.getLong("muldimendetail.laborreltype.id")));
                }
                //基础字段分组
                else if(this.firstDimensionChain != null && multiDimensionInfo.getDynamicObject("muldimendetail.basicdata1") != null){
                    buildBeforeDimensionGroupMap(multiDimensionInfo, beforeBasicdata1GroupMap, String.valueOf(multiDimensionInfo.getLong("muldimendetail.basicdata1.id")));
                }
                //基础字段2分组
                else if(this.secondDimensionChain != null && multiDimensionInfo.getDynamicObject("muldimendetail.basicdata2") != null){
                    buildBeforeDimensionGroupMap(multiDimensionInfo, beforeBasicdata2GroupMap, String.valueOf(multiDimensionInfo.getLong("muldimendetail.basicdata2.id")));
                }
                //基础字段3分组
                else if(this.thirdDimensionChain != null && multiDimensionInfo.getDynamicObject("muldimendetail.basicdata3") != null){
                    buildBeforeDimensionGroupMap(multiDimensionInfo, beforeBasicdata3GroupMap, String.valueOf(multiDimensionInfo.getLong("muldimendetail.basicdata3.id")));
                }
                //基础字段4分组
                else if(this.fourthDimensionChain != null && multiDimensionInfo.getDynamicObject("muldimendetail.basicdata4") != null){
                    buildBeforeDimensionGroupMap(multiDimensionInfo, beforeBasicdata4GroupMap, String.valueOf(multiDimensionInfo.getLong("muldimendetail.basicdata4.id")));
                }
                //基础字段5分组
                else if(this.fifthDimensionChain != null && multiDimensionInfo.getDynamicObject("muldimendetail.basicdata5") != null){
                    buildBeforeDimensionGroupMap(multiDimensionInfo, beforeBasicdata5GroupMap, String.valueOf(multiDimensionInfo.getLong("muldimendetail.basicdata5.id")));
                }
            }

            // The before maps use the same key shapes as the query-parameter maps. Position uses
            // the role id alone; job, labor and dimensions use the use org id, a dash and the
            // field id.
            this.useOrgOccupyChain.setBeforeDynGroupMap(beforeUseOrgGroupMap);
            this.positionOccupyChain.setBeforeDynGroupMap(beforePositionGroupMap);
            this.jobOccupyChain.setBeforeDynGroupMap(beforeJobGroupMap);
            this.laborRelTypeOccupyChain.setBeforeDynGroupMap(beforeLaborGroupMap);
            if(this.firstDimensionChain != null){
                this.firstDimensionChain.setBeforeDynGroupMap(beforeBasicdata1GroupMap);
            }
            if(this.secondDimensionChain != null){
                this.secondDimensionChain.setBeforeDynGroupMap(beforeBasicdata2GroupMap);
            }
            if(this.thirdDimensionChain != null){
                this.thirdDimensionChain.setBeforeDynGroupMap(beforeBasicdata3GroupMap);
            }
            if(this.fourthDimensionChain != null){
                this.fourthDimensionChain.setBeforeDynGroupMap(beforeBasicdata4GroupMap);
            }
            if(this.fifthDimensionChain != null){
                this.fifthDimensionChain.setBeforeDynGroupMap(beforeBasicdata5GroupMap);
            }
            logger.info("buildBeforeGroupMap.end!");
        }
    }

    /**
     * 结果值重新构造
     */
    private void rebuildOccupyResultMap(){
        // Each node builds its result map only after it has been given its parameter and
        // before-record groups. The duty org node is skipped here, as it is in the grouping steps.
        this.useOrgOccupyChain.rebuildOccupyResultMap();
        this.positionOccupyChain.rebuildOccupyResultMap();
        this.jobOccupyChain.rebuildOccupyResultMap();
        this.laborRelTypeOccupyChain.rebuildOccupyResultMap();
        this.multiOccupyServices.forEach(temp -> temp.rebuildOccupyResultMap());
    }

    /**
     * Gets or creates the list for the key and appends the record; the put back is harmless when
     * the list already existed. An empty key adds nothing.
     */
    private void buildBeforeStaffGroupMap(DynamicObject useStaffInfo, Map<String, List<DynamicObject>> groupMap, String groupKey){
        if(!HRStringUtils.isEmpty(groupKey)){
            List<DynamicObject> useOrgGroups = groupMap.get(groupKey);
            if(useOrgGroups == null){
                useOrgGroups = Lists.newArrayListWithExpectedSize(16);
            }
            useOrgGroups.add(useStaffInfo);
            groupMap.put(groupKey, useOrgGroups);
        }
    }

    /**
     * Prefixes the key with the staff detail's use org id. Org 7 and job 5 give "7-5", the same
     * shape buildDimensionGroupMap makes from the team id.
     */
    private void buildBeforeDimensionGroupMap(DynamicObject dimensionStaffInfo, Map<String, List<DynamicObject>> groupMap, String groupKey){
        if(!HRStringUtils.isEmpty(groupKey)){
            //需要增加编制组织id
            String buildKey = dimensionStaffInfo.getLong("orgusestaffdetail.useorg.id") + "-" + groupKey;
            // Within each key, records keep the order in which they were read.
            List<DynamicObject> groupList = groupMap.get(buildKey);
            if(groupList == null){
                groupList = Lists.newArrayListWithExpectedSize(16);
            }
            groupList.add(dimensionStaffInfo);
            groupMap.put(buildKey, groupList);
        }
    }

    /**
     * Same get-or-create-and-append logic as buildBeforeStaffGroupMap, applied to query parameters
     * keyed by a single id.
     */
    private void buildStaffGroupMap(StaffQueryInParam staffQueryInParam, Map<String, List<StaffQueryInParam>> groupMap, String groupKey){
        if(!HRStringUtils.isEmpty(groupKey)){
            List<StaffQueryInParam> useOrgGroups = groupMap.get(groupKey);
            if(useOrgGroups == null){
                useOrgGroups = Lists.newArrayListWithExpectedSize(16);
            }
            useOrgGroups.add(staffQueryInParam);
            groupMap.put(groupKey, useOrgGroups);
        }
    }

    /**
     * Prefixes the given key with the parameter's team id. Team 10 and labor relation type 3 give
     * "10-3", so one id under two teams forms two separate groups.
     */
    private void buildDimensionGroupMap(StaffQueryInParam staffQueryInParam, Map<String, List<StaffQueryInParam>> groupMap, String groupKey){
        if(!HRStringUtils.isEmpty(groupKey)){
            //需要增加编制组织id
            groupKey = staffQueryInParam.getOrgTeamId() + "-" + groupKey ;
            // A parameter appears once in each map it is added to, so the same parameter sits in
            // several maps, one per node.
            List<StaffQueryInParam> groupList = groupMap.get(groupKey);
            if(groupList == null){
                groupList = Lists.newArrayListWithExpectedSize(16);
            }
            groupList.add(staffQueryInParam);
            groupMap.put(groupKey, groupList);
        }
    }

    /**
     * 构建特殊规则
     */
    private void buildSpecialRule(){
        //无编制组织团队,不用处理
        if(CollectionUtils.isEmpty(this.orgTeamIds)){
            // Without team ids there is nothing to look up, the rule engine is not called and no
            // serial numbers are set.
            return;
        }
        // The distinct team ids are passed as a list; only the id, boid and org fields are
        // requested.
        DynamicObject[] adminOrgInfoArr = this.adOrgRepository.queryOrgInfoByBoId("id, boid, org", new ArrayList<>(this.orgTeamIds));
        // Maps each returned admin org row's id to its org id. Collectors.toMap throws
        // IllegalStateException if two rows share an id.
        Map<Long, Long> orgIdMap = Arrays.stream(adminOrgInfoArr).collect(Collectors.toMap(adminOrgInfo -> adminOrgInfo.getLong("id"), adminOrgInfo -> adminOrgInfo.getLong("org.id")));

        List<StaffCallRuleEngineParamBo> engineParamBos = Lists.newArrayListWithExpectedSize(this.staffQueryInParams.size());
        // Parameters whose team id has no entry in the org map are skipped. They get no serial key
        // and are not sent to the rule engine.
        for (StaffQueryInParam staffQueryInParam : this.staffQueryInParams) {
            Long orgTeamId = staffQueryInParam.getOrgTeamId();
            Long orgId = orgIdMap.get(orgTeamId);
            if(orgId == null){
                continue;
            }
            //唯一键
            String serialNumber = ID.genStringId();
            // A new id from ID.genStringId is generated per parameter, so two parameters with
            // identical fields still get separate rule-engine entries.
            StaffCallRuleEngineParamBo staffCallRuleEngineParamBo = new StaffCallRuleEngineParamBo(staffQueryInParam.getDutyWorkRoleId(), staffQueryInParam.getJobId(),
                    staffQueryInParam.getLaborRelTypeId(), staffQueryInParam.getOrgTeamId(), serialNumber, orgId.longValue());
            engineParamBos.add(staffCallRuleEngineParamBo);
            // The serial number is written into the parameter's other map, which links that
            // parameter to its rule-engine entry for later steps.
            staffQueryInParam.getOther().put("specialRuleSerialKey", serialNumber);
        }
        // All collected entries go to the rule engine in one batch call, and the returned list is
        // given only to the organization team node.
        List<String> serialNumbers = this.projectService.batchCallRuleEngine(engineParamBos);
        this.useOrgOccupyChain.setSerialNumbers(serialNumbers);
    }

    /**
     * 查询系统参数
     */
    private void querySystemParam(){

        // The set merges the org ids reported by every node, including the duty org node, so each
        // organization's parameters are loaded only once.
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(16);

        orgIds.addAll(this.useOrgOccupyChain.getOrgIds());
        orgIds.addAll(this.dutyOrgOccupyChain.getOrgIds());
        orgIds.addAll(this.positionOccupyChain.getOrgIds());
        orgIds.addAll(this.jobOccupyChain.getOrgIds());
        orgIds.addAll(this.laborRelTypeOccupyChain.getOrgIds());
        this.multiOccupyServices.forEach(temp -> orgIds.addAll(temp.getOrgIds()));

        // Entries whose parameter map is null are removed first, because the nested forEach below
        // would throw a NullPointerException on them.
        Map<String, Map<String, Object>> systemParamAll = StaffCommonService.batchLoadSystemParam(new ArrayList<>(orgIds));
        Map<String, Map<String, Object>> systemParam = Maps.newHashMapWithExpectedSize(systemParamAll.size());
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = systemParamAll.entrySet().iterator();
        while (iterator.hasNext()){
            if(iterator.next().getValue() == null){
                iterator.remove();
            }
        }
        // Only the "effectrelease" and "elasticcountgroup" keys are kept for each organization. An
        // org with {effectrelease: true, x: 1} ends up as {effectrelease: true}. An org with
        // neither key does not appear in the result at all.
        systemParamAll.forEach((orgId, paramKeyAndValueAll) -> {
            paramKeyAndValueAll.forEach((paramKey, paramValue) -> {
                if(paramKey.equals("effectrelease") || paramKey.equals("elasticcountgroup")){
                    // getOrDefault returns the org's existing inner map if present, so the second
                    // kept key for an org is added to the same map.
                    Map<String, Object> paramKeyAndValue = systemParam.getOrDefault(orgId, new HashMap<>());
                    paramKeyAndValue.put(paramKey, paramValue);
                    systemParam.put(orgId, paramKeyAndValue);
                }
            });
        });
        logger.info("StaffOccupyServiceCreator.systemParam:{}", JSONObject.toJSONString(systemParam));
        // The same filtered map reference is given to every node, the duty org node and the
        // dimension nodes included.
        this.useOrgOccupyChain.setSystemParam(systemParam);
        this.dutyOrgOccupyChain.setSystemParam(systemParam);
        this.positionOccupyChain.setSystemParam(systemParam);
        this.jobOccupyChain.setSystemParam(systemParam);
        this.laborRelTypeOccupyChain.setSystemParam(systemParam);
        this.multiOccupyServices.forEach(temp -> temp.setSystemParam(systemParam));
    }

    /**
     * 初始化多维度服务
     */
    private void initMultiOccupyServices(List<StaffQueryInParam> staffQueryInParams){
        // Every dimension row is read and its staffdimension value decides which dimension node to
        // create.
        DynamicObject[] dynamicObjects = StaffDimensionRepository.getInstance().listAllDimension();
        List<String> staffdimension = Arrays.asList(dynamicObjects).stream().map(temp -> temp.getString("staffdimension")).collect(Collectors.toList());
        staffdimension.forEach(temp -> {
            // Each supported value creates one node, stores it in its field for the grouping steps
            // and appends it to multiOccupyServices in the order read. A repeated value would
            // create two nodes, with the field pointing to the later one. A null value makes the
            // switch throw a NullPointerException.
            switch (temp){
                case "basicdata1":
                    FirstDimensionChain firstDimensionChain = new FirstDimensionChain(staffQueryInParams);
                    this.firstDimensionChain = firstDimensionChain;
                    this.multiOccupyServices.add(firstDimensionChain);
                    break;
                case "basicdata2":
                    SecondDimensionChain secondDimensionChain = new SecondDimensionChain(staffQueryInParams);
                    this.secondDimensionChain = secondDimensionChain;
                    this.multiOccupyServices.add(secondDimensionChain);
                    break;
                case "basicdata3":
                    ThirdDimensionChain thirdDimensionChain = new ThirdDimensionChain(staffQueryInParams);
                    this.thirdDimensionChain = thirdDimensionChain;
                    this.multiOccupyServices.add(thirdDimensionChain);
                    break;
                case "basicdata4":
                    FourthDimensionChain fourthDimensionChain = new FourthDimensionChain(staffQueryInParams);
                    this.fourthDimensionChain = fourthDimensionChain;
                    this.multiOccupyServices.add(fourthDimensionChain);
                    break;
                case "basicdata5":
                    FifthDimensionChain fifthDimensionChain = new FifthDimensionChain(staffQueryInParams);
                    this.fifthDimensionChain = fifthDimensionChain;
                    this.multiOccupyServices.add(fifthDimensionChain);
                    break;
                default:
                    // Any other dimension value fails construction, so no creator exists for a
                    // configuration that includes an unsupported dimension.
                    throw new KDBizException("initMultiOccupyServices error not supported dimensionIdentify");
            }
        });
    }
}
