package kd.hr.haos.business.domain.service.staff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.staff.bean.StaffCallRuleEngineParamBo;

/**
 * 人力编制方案服务：特殊规则（规则引擎"不受控编制"）判断
 */
public interface IStaffProjectService {

    /**
     * @return 命中特殊规则的请求流水号
     */
    List<String> batchCallRuleEngine(List<StaffCallRuleEngineParamBo> paramBos);

    /**
     * 同步人员按特殊规则分组：key "match" 命中规则，"notmatch" 未命中
     */
    Map<String, List<DynamicObject>> batchCallRuleEngineFromSync(List<DynamicObject> staffPersonInfos);
}
