/*
 * Packs the inputs of a rule-engine headcount call into one map: fixed app and scene names,
 * business unit number, policy ids, serial number, and a nested map of id-only records for the
 * org, position, job and labour-relation type. The first constructor sets orgId and leaves the
 * business unit and policies null until setters run; the second sets one policy and the business
 * unit, and leaves orgId at zero.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.hr.haos.business.domain.repository.staff.OrgPersonStaffInfoRepository;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * 调用规则引擎计算编制时的入参封装
 */
public class StaffCallRuleEngineParamBo implements OrgStaffConstants {

    /**
     * A single static repository, used only to build the id-only records.
     */
    private static OrgPersonStaffInfoRepository orgPersonStaffInfoRepository = OrgPersonStaffInfoRepository.getInstance();

    /**
     * 入参
     */
    private String buNumber;
    private List<Long> executePolicyIds;
    private Map<String, Object> inputParams;
    private String serialNumber;
    private long orgId;

    public StaffCallRuleEngineParamBo(Long positionId, Long jobId, Long laborreltypeId, Long adminorgId, String serialNumber, long orgId) {
        initInputParams(positionId, jobId, laborreltypeId, adminorgId);
        this.serialNumber = serialNumber;
        this.orgId= orgId;
    }

    /**
     * singletonList is immutable; setExecutePolicyIds replaces it rather than adding to it.
     */
    public StaffCallRuleEngineParamBo(Long positionId, Long jobId, Long laborreltypeId, Long adminorgId, Long policyId,
                                      String orgNumber, String serialNumber) {
        initInputParams(positionId, jobId, laborreltypeId, adminorgId);
        executePolicyIds = Collections.singletonList(policyId);
        buNumber = orgNumber;
        this.serialNumber = serialNumber;
    }

    /**
     * 封装参数
     *
     * @return
     */
    public Map<String, Object> toParamMap() {
        // Null values such as an unset buNumber are put as they are, since HashMap accepts nulls.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);
        params.put("bizApp", "homs");
        params.put("sceneNumber", "UncontrolledHeadcount");
        params.put("buNumber", buNumber);
        params.put("executePolicyIds", executePolicyIds);
        params.put("serialNumber",serialNumber);
        params.put("inputParams", inputParams);
        return params;
    }

    /**
     * The org record is always added, while position, job and labour-relation type are added only
     * for non-null, non-zero ids.
     */
    private void initInputParams(Long positionId, Long jobId, Long laborreltypeId, Long adminorgId) {
        inputParams = Maps.newHashMapWithExpectedSize(8);
        // 执行组织
        inputParams.put("orgteam", orgPersonStaffInfoRepository.getEmptyDynWithId("haos_adminorghr", adminorgId));
        // 可选，岗位/职位/用工关系类型为空或0时不传
        if (positionId != null && positionId != 0L) {
            inputParams.put("position", orgPersonStaffInfoRepository.getEmptyDynWithId("hbpm_positionhr", positionId));
        }
        if (jobId != null && jobId != 0L) {
            inputParams.put("job", orgPersonStaffInfoRepository.getEmptyDynWithId("hbjm_jobhr", jobId));
        }
        if (laborreltypeId != null && laborreltypeId != 0L) {
            inputParams.put("laborreltype", orgPersonStaffInfoRepository.getEmptyDynWithId("hbss_laborreltype", laborreltypeId));
        }
    }


    public void setBuNumber(String buNumber) {
        this.buNumber = buNumber;
    }

    public void setExecutePolicyIds(List<Long> executePolicyIds) {
        this.executePolicyIds = executePolicyIds;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getOrgId() {
        return orgId;
    }
}
