/*
 * Forwards project team management-relation strategy changes (add, disable, enable and update) to
 * the "hrcs" microservice interface IHRCSProjStrategyService through HRMServiceHelper. Each call
 * logs its parameters and logs the outcome from the returned result. Exceptions are caught and
 * logged only, so callers never learn that a call failed. getUpdateStrategyParam builds the
 * payload for updateStrategy from project records.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.strategy.OrgStrategyService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public class ProjStrategyService implements ProjectGroupMDConstants {
    private static final Log log = LogFactory.getLog(OrgStrategyService.class);

    /**
     * Shared, stateless instance.
     */
    public static final ProjStrategyService INSTANCE = new ProjStrategyService();

    public void addStrategy(List<Long> orgList) {
        log.info("[项目团队管理关系策略]addStrategy");
        // Add, disable and enable skip the remote call for a null or empty list. updateStrategy
        // has no such check.
        if (CollectionUtils.isEmpty(orgList)) {
            log.info("success with empty param");
            return;
        }
        log.info("param: {}", orgList);
        try {
            // The ids are wrapped in an Object array, so they reach the remote method as a single
            // list argument.
            HRMServiceResult hrmServiceResult = (HRMServiceResult) HRMServiceHelper.
                    invokeHRMPService("hrcs", "IHRCSProjStrategyService",
                            "addStrategyByProjectTeam", new Object[]{orgList});
            if (hrmServiceResult.isSuccess()) {
                log.info("[项目团队管理关系策略]success");
            } else {
                // A failed result is logged at info level with its message, and no exception is
                // raised.
                log.info(String.format("[项目团队管理关系策略]fail by %s", hrmServiceResult.getMessage()));
            }
        } catch (Exception ex) {
            log.error(ex);
        }

    }

    public void disableStrategy(List<Long> orgList) {
        log.info("[项目团队管理关系策略]disableStrategy");
        if (CollectionUtils.isEmpty(orgList)) {
            log.info("success with empty param");
            return;
        }
        log.info("param: {}", orgList);
        try {
            HRMServiceResult hrmServiceResult = (HRMServiceResult) HRMServiceHelper.
                    invokeHRMPService("hrcs", "IHRCSProjStrategyService",
                            "disableStrategy", new Object[]{orgList});
            if (hrmServiceResult.isSuccess()) {
                log.info("[项目团队管理关系策略]success");
            } else {
                log.info(String.format("[项目团队管理关系策略]fail by %s", hrmServiceResult.getMessage()));
            }
        } catch (Exception ex) {
            log.error(ex);
        }

    }

    public void enableStrategy(List<Long> orgList) {
        log.info("[项目团队管理关系策略]enableStrategy");
        if (CollectionUtils.isEmpty(orgList)) {
            log.info("success with empty param");
            return;
        }
        log.info("param: {}", orgList);
        try {
            HRMServiceResult hrmServiceResult = (HRMServiceResult) HRMServiceHelper.
                    invokeHRMPService("hrcs", "IHRCSProjStrategyService",
                            "enableStrategy", new Object[]{orgList});
            if (hrmServiceResult.isSuccess()) {
                log.info("[项目团队管理关系策略]success");
            } else {
                log.info(String.format("[项目团队管理关系策略]fail by %s", hrmServiceResult.getMessage()));
            }
        } catch (Exception ex) {
            log.error(ex);
        }

    }

    public List<Map<String, Object>> getUpdateStrategyParam(DynamicObject[] projectArr) {
        // Returns null for null input and an empty list for an empty array.
        if (projectArr == null) {
            log.info("success with empty param");
            return null;
        }

        List<Map<String, Object>> list = new ArrayList<>(8);
        for (DynamicObject object : projectArr) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("projId", object.getLong("id"));
            // Each record must have a non-null parentorg, otherwise this line throws.
            map.put("projParentId", object.getDynamicObject("parentorg").getLong("id"));
            // Example: a project with id 7 and parent 3 becomes {projId=7, projParentId=3}.
            list.add(map);
        }
        return list;
    }

    public void updateStrategy(List<Map<String, Object>> list) {
        log.info("[项目团队管理关系策略]updateStrategy");
        log.info("param: {}", list);
        try {
            // Sends the whole list of maps as one argument.
            HRMServiceResult hrmServiceResult = (HRMServiceResult) HRMServiceHelper.
                    invokeHRMPService("hrcs", "IHRCSProjStrategyService",
                            "updateStrategyByProjectTeam", new Object[]{list});
            if (hrmServiceResult.isSuccess()) {
                log.info("[项目团队管理关系策略]success");
            } else {
                log.info(String.format("[项目团队管理关系策略]fail by %s", hrmServiceResult.getMessage()));
            }
        } catch (Exception ex) {
            log.error(ex);
        }

    }
}
