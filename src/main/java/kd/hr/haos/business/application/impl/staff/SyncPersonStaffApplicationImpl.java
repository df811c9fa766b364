/*
 * Synchronizes person records into staff usage details, either for every usage organization under
 * one organization or for a given list of persons. Both paths first delete the details dated at
 * the start date and then pass person rows to syncStaff. syncStaff runs the rule engine in one
 * batch and splits the rows: matched persons have details of types 1, 3 and 4 removed, and
 * unmatched persons are saved as staff info and receive new details. The organization path pages
 * through persons until the reported page count is passed.
 */
package kd.hr.haos.business.application.impl.staff;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.application.staff.ISyncPersonStaffApplication;
import kd.hr.haos.business.domain.service.impl.staff.OrgUseStaffDetailServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.StaffProjectServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.IOrgUseStaffDetailService;
import kd.hr.haos.business.domain.service.staff.IStaffProjectService;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.business.service.staff.bean.PageHelperVO;
import kd.hr.haos.business.service.staff.bean.StaffSyncPersonInfoHelperBo;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

public class SyncPersonStaffApplicationImpl implements ISyncPersonStaffApplication , OrgStaffConstants {

    private static Log LOG = LogFactory.getLog(SyncPersonStaffApplicationImpl.class);

    private ISyncPersonStaffService syncPersonStaffService;

    private IStaffProjectService staffProjectService;

    private IOrgUseStaffDetailService iOrgUseStaffDetailService;

    private int progress;

    /**
     * Each instance builds its own service objects; progress starts at zero and is what
     * getProgress reports.
     */
    public SyncPersonStaffApplicationImpl() {
        syncPersonStaffService = new SyncPersonStaffServiceImpl();
        iOrgUseStaffDetailService = new OrgUseStaffDetailServiceImpl();
        staffProjectService = new StaffProjectServiceImpl();
        progress = 0;
    }

    @Override
    public void doSyncBuAllPerson(Long orgId, Date startDate) {
        LOG.info("start sync person info to staff, orgId = {}", orgId);
        // 1. 根据orgId区查询该组织下的所有用工组织
        List<Long> useOrgIdList = syncPersonStaffService.queryUseOrgIdListByOrgId(orgId);
        LOG.info("1. get useOrgIdList end, size={}, list={}", useOrgIdList.size(),useOrgIdList);
        // No usage organizations means nothing is deleted or synced for this organization.
        if (CollectionUtils.isEmpty(useOrgIdList)){
            return;
        }
        // 2. 根据用工组织列表分页查询人员信息并同步
        doSyncBuAllPerson(useOrgIdList, startDate);
        LOG.info("sync end ,orgId = {}", orgId);
    }

    @Override
    public int getProgress() {
        return progress;
    }

    /**
     * 根据用工组织（人员）列表循环分页查询人员信息 并进行对应同步
     * @param useOrgIdList
     * @param startDate
     */
    private void doSyncBuAllPerson(List<Long> useOrgIdList, Date startDate) {
        // 同步前先清除用工组织在开始日期下的明细
        iOrgUseStaffDetailService.delByUseOrgIdAndDateList(useOrgIdList, startDate);
        // The helper carries the start date and the paging state that each getOrgPerson call
        // reads.
        StaffSyncPersonInfoHelperBo syncHelperBo = new StaffSyncPersonInfoHelperBo(startDate);
        boolean flag = true;
        while (flag) {
            // 分页查询人员信息（静态信息）
            PageHelperVO pageHelperVO = syncPersonStaffService.getOrgPerson(syncHelperBo, useOrgIdList);
            List<DynamicObject> staffPersonInfos = pageHelperVO.getStaffDimensionDy();
            int pageCount = pageHelperVO.getPageCount();
            // 已超过总页数则在本页处理后退出
            if (pageCount < syncHelperBo.getPage()) {
                flag = false;
            }
            LOG.info("staffPersonInfos_count ={}", staffPersonInfos.size());
            // 执行规则引擎判断是否属于用工人员规则 并分别处理规则引擎判断为true和false的任务数据
            syncStaff(staffPersonInfos, false);
        }
    }

    /**
     * 用工人员信息同步
     * @param staffPersonInfos
     */
    private void syncStaff(List<DynamicObject> staffPersonInfos, boolean fromRevise){
        // An empty page changes nothing, not even the type 1 deletion.
        if (CollectionUtils.isEmpty(staffPersonInfos)){
            return;
        }
        // Each row's orgperson value serves as the depemp id for all deletions and saves below.
        List<Long> depEmpIdList = staffPersonInfos.stream().map(dyn -> dyn.getLong("orgperson")).collect(Collectors.toList());
        // 2. 删除人员类型为 1 的用工明细
        // 处理卡片编辑操作，不能删除任职经历的情况
        if (!fromRevise){
            // Outside a card edit, type 1 details of every row are cleared before the rule engine
            // runs; a card edit skips this blanket deletion.
            iOrgUseStaffDetailService.delByDepEmpIdListInStaffTYPE(depEmpIdList
                    , Collections.singletonList("1"));
        }
        // 3. 批量执行规则引擎
        Map<String, List<DynamicObject>> result = staffProjectService.batchCallRuleEngineFromSync(staffPersonInfos);
        // 4. 删除匹配规则人员的用工明细
        List<DynamicObject> matchRuleDyns = result.getOrDefault("match", Lists.newArrayList());
        iOrgUseStaffDetailService.delByDepEmpIdListInStaffTYPE(matchRuleDyns.stream().map(dyn -> dyn.getLong("orgperson"))
                .collect(Collectors.toList()), Arrays.asList("1", "3", "4"));
        // 5. 保存未匹配规则人员的用工信息
        List<DynamicObject> notMatchRuleDyns = result.getOrDefault("notmatch", Lists.newArrayList());
        DynamicObject[] notMatchRuleDynArr = notMatchRuleDyns.toArray(new DynamicObject[0]);
        // Only the ids returned by saveToPersonStaffInfo receive new organization usage details.
        List<Long> needAddStaffDepempList = syncPersonStaffService.saveToPersonStaffInfo(notMatchRuleDynArr);
        // 6. 保存用工组织明细
        iOrgUseStaffDetailService.saveByDepempIdList(needAddStaffDepempList);

    }

    /**
     * Deletes by person id and start date rather than by usage organization and then reuses
     * syncStaff; fromRevise true skips the blanket type 1 deletion there, but persons matched by
     * the rule engine still lose types 1, 3 and 4.
     */
    @Override
    public void doSyncByPersonId(List<Long> person, Date startDate, boolean fromRevise) {
        // 1.获取到人员卡片中的人员信息
        StaffSyncPersonInfoHelperBo syncHelperBo = new StaffSyncPersonInfoHelperBo(startDate);
        List<DynamicObject> staffPersonInfos = syncPersonStaffService.getPerson(syncHelperBo, person);
        // 2.先删除人员在开始日期下的用工明细
        iOrgUseStaffDetailService.delByPersonIdAndDateList(person, startDate);
        // 3. 执行用工人员同步处理
        syncStaff(staffPersonInfos, fromRevise);
    }
}
