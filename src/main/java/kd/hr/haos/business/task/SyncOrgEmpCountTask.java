/*
 * Recounts the direct headcount of each admin org in the effective structure and stores it in one
 * count record per org. execute stops early when the enable parameter is "0" or no structure rows
 * exist; otherwise it splits the rows into batches of 3000. For each batch it collects the
 * non-zero admin org ids and loads their direct person counts as of now into orgDirectPersonCount.
 * buildSaveData then updates each org's existing count record or creates one, and saves the batch.
 * buildSaveData reads the field set just before it, so the two steps must stay in that order.
 */
package kd.hr.haos.business.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.staff.StaffOrgEmpCountRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;

public class SyncOrgEmpCountTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SyncOrgEmpCountTask.class);

    private AdminOrgStructRepository adminOrgStructRepository = AdminOrgStructRepository.getInstance();
    private StaffOrgEmpCountRepository staffOrgEmpCountRepository = StaffOrgEmpCountRepository.getInstance();
    private DynamicObject[] structInfoArr;
    /**
     * Counts for the current batch only; overwritten before each buildSaveData call.
     */
    private Map<Long, Integer> orgDirectPersonCount;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("SyncOrgEmpCountTask.param:{}", JSONObject.toJSONString(map));
        // Only the exact string 0 skips the run; a missing parameter or any other value lets it
        // proceed.
        String enable = (String) map.get("enable");
        if ("0".equals(enable)) {
            return;
        }
        String selectFields = "id, parentorg, adminorg";
        structInfoArr = adminOrgStructRepository.queryEffStructInfo(selectFields);
        if (structInfoArr == null || structInfoArr.length == 0) {
            logger.info("org id list or admin org info arr is empty!");
            return;
        }

        // Batches of 3000 bound each query; 7000 rows, for example, become batches of 3000, 3000
        // and 1000.
        List<List<DynamicObject>> structInfoGroupList = Lists.partition(Arrays.asList(structInfoArr), 3000);
        for (List<DynamicObject> structInfoList : structInfoGroupList) {
            // Structure rows without an admin org are left out of the queries and get no count
            // record.
            List<Long> orgIds = structInfoList.stream().filter(dyn -> dyn.getLong("adminorg.id") != 0)
                    .map(dyn -> dyn.getLong("adminorg.id")).collect(Collectors.toList());
            orgDirectPersonCount = StaffCommonService.getOrgDirectPersonCount(orgIds, new Date());
            buildSaveData(requestContext, orgIds, structInfoList);
        }

    }

    private void buildSaveData(RequestContext requestContext, List<Long> orgIds, List<DynamicObject> structInfoList) {
        DynamicObject[] staffEmpCountInfoArr = staffOrgEmpCountRepository.queryStaffEmpCountByOrgId(orgIds);
        // If an org has several count records, the first one returned is kept and updated.
        Map<Long, DynamicObject> orgIdEmpCountInfoMap = Arrays.stream(staffEmpCountInfoArr).collect(Collectors.toMap(dyn -> dyn.getLong("useorgbo.id"), dyn -> dyn, (v1, v2) -> v1));
        List<DynamicObject> saveData = Lists.newArrayListWithExpectedSize(structInfoList.size());
        long currUserId = requestContext.getCurrUserId();
        Date currentDate = new Date();
        for (DynamicObject structInfo : structInfoList) {
            long orgId = structInfo.getLong("adminorg.id");
            // Same rule as the org id filter in execute, so only orgs that were queried get a
            // record.
            if (orgId == 0) {
                continue;
            }
            DynamicObject empCountDyn = orgIdEmpCountInfoMap.get(orgId);
            if (empCountDyn == null) {
                // A new record gets a generated id and creator fields; an existing one keeps its
                // own, and only its count and modifier fields change.
                empCountDyn = staffOrgEmpCountRepository.generateEmptyDynamicObject();
                empCountDyn.set("id", ID.genLongId());
                empCountDyn.set("useorgbo", orgId);
                empCountDyn.set("creator", currUserId);
                empCountDyn.set("createtime", currentDate);
            }
            // An org missing from the count map gets a null count.
            Integer directNum = orgDirectPersonCount.get(orgId);
            empCountDyn.set("count", directNum);
            empCountDyn.set("modifytime", currentDate);
            empCountDyn.set("modifier", currUserId);
            saveData.add(empCountDyn);
        }
        logger.info("staff org emp count save data size:{}", saveData.size());
        // Each batch is saved in its own call before the next batch is counted.
        staffOrgEmpCountRepository.saveStaffEmpCount(saveData.toArray(new DynamicObject[0]));

    }
}
