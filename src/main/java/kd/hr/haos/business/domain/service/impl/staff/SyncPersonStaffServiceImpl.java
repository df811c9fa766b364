/*
 * Supports converting employment relation data into staff establishment data. Repositories resolve
 * an organisation's staff records and their use organisations. EmpposorgrelSplitBO builds
 * dimension objects either for a set of use organisations or for a list of persons, and the
 * results are saved as org person staff info. An app cache flag keyed by organisation marks a sync
 * in progress. A JSON system parameter holds the special-rule settings. The sync itself runs as a
 * realtime background job that executes SyncSpecialRuleStaffTask.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.haos.business.domain.repository.staff.OrgPersonStaffInfoRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.business.service.staff.bean.EmpposorgrelSplitBO;
import kd.hr.haos.business.service.staff.bean.PageHelperVO;
import kd.hr.haos.business.service.staff.bean.StaffSyncPersonInfoHelperBo;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.task.SyncSpecialRuleStaffTask;
import kd.hr.haos.business.task.SyncSpecialRuleStaffTaskClick;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 将任职经历数据转换为人员编制数据的领域服务实现类
 */
public class SyncPersonStaffServiceImpl implements ISyncPersonStaffService, OrgStaffConstants {

    private static Log LOG = LogFactory.getLog(SyncPersonStaffServiceImpl.class);

    /**
     * Each field holds its repository's getInstance result, obtained when the service is
     * constructed.
     */
    private StaffRepository staffRepository = StaffRepository.getInstance();
    private UseOrgDetailRepository useOrgDetailRepository = UseOrgDetailRepository.getInstance();
    private OrgPersonStaffInfoRepository orgPersonStaffInfoRepository = OrgPersonStaffInfoRepository.getInstance();

    /**
     * Resolves the organisation's staff record ids first, then asks the use-org repository which
     * organisations use those records.
     */
    @Override
    public List<Long> queryUseOrgIdListByOrgId(Long orgId) {

        // step1. 根据组织获取维度数据
        List<Long> staffIdList = staffRepository.queryStaffIdList(orgId); // 维度数据id集合
        // step2. 根据维度数据，获取维度数据有使用关系的组织数据
        return useOrgDetailRepository.queryUseOrgIdList(staffIdList);

    }

    /**
     * Passing the use-org list with a null person list selects the organisation-wide split.
     * getPerson makes the opposite choice. The page count goes into PageHelperVO alongside the
     * built objects.
     */
    @Override
    public PageHelperVO getOrgPerson(StaffSyncPersonInfoHelperBo syncHelperBo, List<Long> useOrgIdList) {
        // step1. 获取全字段人员任职经历进行遍历
        EmpposorgrelSplitBO empposorgrelSplitBO = new EmpposorgrelSplitBO(syncHelperBo, useOrgIdList, null);
        // 封装数据
        List<DynamicObject> dynamicObjects = empposorgrelSplitBO.genStaffDimensionDy();
        PageHelperVO pageHelperVO = new PageHelperVO(dynamicObjects, empposorgrelSplitBO.getPageCount());
        return pageHelperVO;
    }


    @Override
    public List<Long> saveToPersonStaffInfo(DynamicObject[] dys) {
        // A null or empty array saves nothing and returns a new empty list.
        if (!HRArrayUtils.isEmpty(dys)) {
            orgPersonStaffInfoRepository.save(dys);
            // Returns the orgperson value of each saved object in array order; duplicates are
            // kept.
            return Stream.of(dys).map(it -> it.getLong("orgperson")).collect(Collectors.toList());
        }
        return Lists.newArrayList();

    }

    @Override
    public void cacheSyncIngTag(Long orgId, boolean syncIng) {
        String cacheKey = getSyncIngCacheKey(orgId);
        // The flag is stored in the "haos" app cache under a key built per organisation, so
        // different organisations never share a flag.
        HRAppCache.get("haos").put(cacheKey, syncIng);
    }

    @Override
    public boolean isOrgSyncIng(Long orgId) {
        String cacheKey = getSyncIngCacheKey(orgId);
        Boolean sync = HRAppCache.get("haos").get(cacheKey, Boolean.class);
        // A missing cache entry means no sync is running.
        if (sync == null) {
            return false;
        }
        return sync;
    }

    private String getSyncIngCacheKey(Long orgId) {
        // Plain concatenation: orgId 100 gives "syncing100", and a null orgId gives "syncingnull".
        return "syncing" + orgId;
    }

    @Override
    public Map<String, Object> getSystemParameterRule(Long orgId) {
        // The parameter value is cast to String and parsed as JSON. A null parse result is
        // replaced with an empty map, so callers always get a map.
        String staffspecialruleStr = (String) StaffCommonService.getSystemParam(orgId, "staffspecialrule");
        Map<String, Object> specialRule = JSONObject.parseObject(staffspecialruleStr, Map.class);
        if (specialRule == null) {
            specialRule = Maps.newHashMapWithExpectedSize(8);
        }
        // 比较定时生成时的组织
        String ruleOrg = String.valueOf(specialRule.getOrDefault("org", Long.valueOf(0L)));
        if (!HRStringUtils.equals(ruleOrg, String.valueOf(orgId))) {
            specialRule.clear();
        }
        return specialRule;
    }

    @Override
    public void dispatchSyncSpecialRuleStaffTask(Long orgId, String taskName, CloseCallBack closeCallBack, IFormView view, Date startDate) {
        // Wraps the single organisation so that both entry points dispatch the same list-based
        // job.
        List<Long> orgIdList = Collections.singletonList(orgId);
        dispatchSyncSpecialRuleStaff(orgIdList, taskName, closeCallBack, view, startDate);
    }

    @Override
    public void batchDispatchSyncSpecialRuleStaffTask(List<Long> orgIdList, String taskName, CloseCallBack closeCallBack, IFormView view, Date startDate) {
        dispatchSyncSpecialRuleStaff(orgIdList, taskName, closeCallBack, view, startDate);
    }

    /**
     * 派发执行特殊规则同步员工的后台任务
     *
     * @param orgIdList     组织
     * @param taskName      后台任务名称
     * @param closeCallBack 调度完任务后回调
     * @param startDate     派单开始生效日期
     */
    private void dispatchSyncSpecialRuleStaff(List<Long> orgIdList, String taskName, CloseCallBack closeCallBack, IFormView view, Date startDate) {
        // Builds a realtime job in app "haos" that runs as the current user and language, then
        // shows it through JobForm against the given view.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("haos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(taskName);
        jobInfo.setRunByLang(Lang.get());
        // The number is "JOB" followed by a random double scaled by 10000, decimal part included.
        // For example, 0.12345 gives "JOB1234.5". The same number is also passed in the job
        // parameters.
        String jobNumber = "JOB" + new SecureRandom().nextDouble() * 10000;
        jobInfo.setNumber(jobNumber);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(SyncSpecialRuleStaffTask.class.getName());
        // 设置任务参数
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);
        // The "orgId" parameter holds the whole list of ids, not a single id.
        params.put("orgId", orgIdList);
        params.put("jobNumber", jobNumber);
        params.put("startDate", HRDateTimeUtils.format(startDate));
        // 如果是系统参数过来的 需要进行刷新列表的处理
        String formId = view.getFormShowParameter().getFormId();
        // sourceType "1" is added only when the dispatching view is the homs_parameterconsole
        // form.
        if (HRStringUtils.equals("homs_parameterconsole", formId)) {
            params.put("sourceType", "1");
        }
        jobInfo.setParams(params);
        // 设置窗体以及回调事件
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job may be sent to the background but cannot be stopped. Clicks are handled by
        // SyncSpecialRuleStaffTaskClick, and the timeout is set to 1800.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName(SyncSpecialRuleStaffTaskClick.class.getName());
        jobFormInfo.setTimeout(1800);
        // 调度任务
        JobForm.dispatch(jobFormInfo, view);
    }

    @Override
    public List<DynamicObject> getPerson(StaffSyncPersonInfoHelperBo syncHelperBo, List<Long> person) {
        // Passes a null use-org list so that the split covers only the given persons.
        EmpposorgrelSplitBO empposorgrelSplitBO = new EmpposorgrelSplitBO(syncHelperBo, null, person);
        List<DynamicObject> staffDimensionDys = empposorgrelSplitBO.genStaffDimensionDy();
        return staffDimensionDys;
    }
}
