/*
 * Decides which staffing requests fall under a business unit's special rule by sending them in one
 * batch to the rule engine's batchExecuteRule service. batchCallRuleEngine looks up each org's
 * rule in its staffspecialrule system parameter, fills in the unit number and policy id, skips
 * orgs without a policy, and returns the serial numbers the engine marks as matched.
 * batchCallRuleEngineFromSync wraps synced person records into requests with generated serial
 * numbers and uses that returned list to split the records into matched and unmatched groups.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.service.staff.IStaffProjectService;
import kd.hr.haos.business.service.staff.bean.StaffCallRuleEngineParamBo;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 人力编制方案服务：不占编特殊规则。
 * 每个业务单元的特殊规则在系统参数 staffspecialrule 中（JSON：org 业务单元id，orgnumber 业务单元编码，policy 规则策略id），
 * 有规则的请求按"不受控编制"场景批量交给规则引擎，引擎对每个流水号答复是否命中。
 */
public class StaffProjectServiceImpl implements IStaffProjectService {

    private static final Log LOG = LogFactory.getLog(StaffProjectServiceImpl.class);

    @Override
    public List<String> batchCallRuleEngine(List<StaffCallRuleEngineParamBo> paramBos) {
        if (paramBos == null || paramBos.isEmpty()) {
            return Lists.newArrayList();
        }
        // Caches the parsed rule per org id, so a batch with orgs 1, 1 and 2 reads the system
        // parameter only twice; getSpecialRule never returns null, so orgs without a rule stay
        // cached too.
        Map<Long, Map<String, Object>> orgIdVsRuleMap = Maps.newHashMapWithExpectedSize(8);
        List<Map<String, Object>> paramMapList = Lists.newArrayListWithExpectedSize(paramBos.size());
        for (StaffCallRuleEngineParamBo paramBo : paramBos) {
            Map<String, Object> rule = orgIdVsRuleMap.computeIfAbsent(paramBo.getOrgId(), this::getSpecialRule);
            // 业务单元未配置特殊规则，不调用规则引擎
            if (rule.get("policy") == null) {
                continue;
            }
            paramBo.setBuNumber((String) rule.get("orgnumber"));
            // The policy goes through String.valueOf, so it may arrive as a number or as text; a
            // value that is not a plain long makes Long.parseLong throw and stops the whole batch.
            paramBo.setExecutePolicyIds(Collections.singletonList(Long.parseLong(String.valueOf(rule.get("policy")))));
            // Only requests with a policy are sent, so the others can never come back as matched.
            paramMapList.add(paramBo.toParamMap());
        }
        // Avoids the remote call when no org in the batch has a rule.
        if (paramMapList.isEmpty()) {
            return Lists.newArrayList();
        }
        Object result = HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizRuleService", "batchExecuteRule",
                new Object[]{paramMapList});
        LOG.info("StaffProjectServiceImpl.batchCallRuleEngine.result:{}", result);
        // A reply that is not a collection, null included, counts as no matches; otherwise each
        // element is read as a map whose match flag may be Boolean true or the text "true".
        if (!(result instanceof Collection)) {
            return Lists.newArrayList();
        }
        // 命中规则的流水号
        return ((Collection<?>) result).stream().map(item -> (Map<?, ?>) item)
                .filter(item -> Boolean.TRUE.equals(item.get("match")) || "true".equals(String.valueOf(item.get("match"))))
                .map(item -> String.valueOf(item.get("serialNumber")))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, List<DynamicObject>> batchCallRuleEngineFromSync(List<DynamicObject> staffPersonInfos) {
        // Both keys are added first, so callers always find both lists, even for null or empty
        // input.
        Map<String, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(2);
        result.put("match", Lists.newArrayList());
        result.put("notmatch", Lists.newArrayList());
        if (staffPersonInfos == null || staffPersonInfos.isEmpty()) {
            return result;
        }
        // 使用组织 vs 业务单元
        List<Long> orgTeamIds = staffPersonInfos.stream().map(dyn -> dyn.getLong("orgteam")).distinct().collect(Collectors.toList());
        // Maps each org team boid to its business unit via org.id; if a boid comes back twice, the
        // first row wins.
        Map<Long, Long> orgTeamIdVsOrgIdMap = Arrays.stream(AdOrgRepository.getInstance().queryOrgInfoByBoId("id, boid, org", orgTeamIds))
                .collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn.getLong("org.id"), (oldValue, newValue) -> oldValue));
        Map<String, DynamicObject> serialNumberVsDynMap = Maps.newHashMapWithExpectedSize(staffPersonInfos.size());
        List<StaffCallRuleEngineParamBo> paramBos = Lists.newArrayListWithExpectedSize(staffPersonInfos.size());
        for (DynamicObject staffPersonInfo : staffPersonInfos) {
            // The serial number is the only link between the engine's reply and the record, so
            // every input record gets its own.
            String serialNumber = ID.genStringId();
            serialNumberVsDynMap.put(serialNumber, staffPersonInfo);
            Long orgTeamId = staffPersonInfo.getLong("orgteam");
            // An org team with no business unit found is sent with org id 0, whose rule is then
            // looked up like any other.
            paramBos.add(new StaffCallRuleEngineParamBo(staffPersonInfo.getLong("dutyworkrole"), staffPersonInfo.getLong("job"),
                    staffPersonInfo.getLong("laborreltype"), orgTeamId, serialNumber, orgTeamIdVsOrgIdMap.getOrDefault(orgTeamId, 0L)));
        }
        Set<String> matchSerialNumbers = new HashSet<>(batchCallRuleEngine(paramBos));
        // Iterates a hash map, so records within each group do not keep the input order.
        serialNumberVsDynMap.forEach((serialNumber, dyn) ->
                result.get(matchSerialNumbers.contains(serialNumber) ? "match" : "notmatch").add(dyn));
        return result;
    }

    /**
     * Parses the org's staffspecialrule parameter as JSON; a missing parameter or a null parse
     * result gives an empty map, which callers read as no policy.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getSpecialRule(Long orgId) {
        Object ruleStr = StaffCommonService.getSystemParam(orgId, "staffspecialrule");
        Map<String, Object> rule = ruleStr == null ? null : JSONObject.parseObject(String.valueOf(ruleStr), Map.class);
        return rule == null ? Maps.newHashMap() : rule;
    }
}
