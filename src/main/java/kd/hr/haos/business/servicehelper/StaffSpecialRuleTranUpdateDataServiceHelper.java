/*
 * Copies the special staffing rule of each staffing project into a system parameter of the
 * business unit that uses it, at most once per unit. It reads the staff records returned by the
 * repository query, collects their distinct nonzero project ids and fetches every project's rule
 * list in one call. It then walks the staff records in query order. For each unit whose
 * "staffspecialrule" parameter is still empty, it saves a JSON object holding the unit id, the
 * unit number and the project's first rule.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.staff.StaffProjectRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;

/**
 * 编制特殊规则数据升级：编制方案项目上的特殊规则转为业务单元的系统参数
 */
public class StaffSpecialRuleTranUpdateDataServiceHelper {

    private static final Log LOG = LogFactory.getLog(StaffSpecialRuleTranUpdateDataServiceHelper.class);

    private static final String SPECIAL_RULE_PARAM = "staffspecialrule";

    /**
     * 启用中及已启用编制方案的业务单元，尚未设置系统参数 staffspecialrule 时，取方案所用编制方案项目的第一条特殊规则
     * 写入参数：{org 业务单元id，orgnumber 业务单元编码，policy 规则策略}
     */
    public void upgrade() {
        DynamicObject[] staffDyns = StaffRepository.getInstance().queryEnabingAndEnableStaffDyn();
        // Zero project ids are dropped and duplicates are merged, so the rule lookup gets each
        // project only once; when none remain, nothing is queried or written.
        List<Long> staffProjectIds = Arrays.stream(staffDyns).map(dyn -> dyn.getLong("staffproject.id"))
                .filter(id -> id != 0L).distinct().collect(Collectors.toList());
        if (staffProjectIds.isEmpty()) {
            return;
        }
        Map<Long, List<String>> staffProjectIdVsRulesMap = StaffProjectRepository.getInstance()
                .getSpecialRuleListByIdList(staffProjectIds);
        Set<Long> handledOrgIds = new HashSet<>(16);
        for (DynamicObject staffDyn : staffDyns) {
            long orgId = staffDyn.getLong("org.id");
            List<String> rules = staffProjectIdVsRulesMap.get(staffDyn.getLong("staffproject.id"));
            // The add to handledOrgIds is tested last, so a unit is marked only once it has a
            // nonzero id and a project with rules; later records of that unit are skipped.
            // Example: two records for unit 7, with project A holding rules [x] and project B
            // holding [y], write x if A's record comes first.
            if (orgId == 0L || rules == null || rules.isEmpty() || !handledOrgIds.add(orgId)) {
                continue;
            }
            Object ruleParam = StaffCommonService.getSystemParam(orgId, SPECIAL_RULE_PARAM);
            // A parameter that already holds non-empty text is left as it is, so running the
            // upgrade again does not overwrite a set value.
            if (ruleParam != null && !String.valueOf(ruleParam).isEmpty()) {
                continue;
            }
            JSONObject rule = new JSONObject();
            rule.put("org", orgId);
            rule.put("orgnumber", staffDyn.getString("org.number"));
            // Only the first rule of the project's list is written; any other rules are not
            // carried over.
            rule.put("policy", rules.get(0));
            LOG.info("StaffSpecialRuleTranUpdateDataServiceHelper.upgrade org:{}, rule:{}", orgId, rule);
            StaffCommonService.saveSystemParam(orgId, SPECIAL_RULE_PARAM, rule.toJSONString());
        }
    }
}
