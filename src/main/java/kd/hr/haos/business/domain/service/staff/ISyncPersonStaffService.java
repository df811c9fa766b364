/*
 * Declares the steps that turn employment records into person staffing data: finding the use orgs
 * under an org, paging or fetching their people, saving converted records, reading the org's rule
 * parameter, and dispatching special-rule sync tasks for one or many orgs from a form view. A
 * per-org flag records whether a sync is running; cacheSyncIngTag sets it and isOrgSyncIng reads
 * it.
 */
package kd.hr.haos.business.domain.service.staff;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.hr.haos.business.service.staff.bean.PageHelperVO;
import kd.hr.haos.business.service.staff.bean.StaffSyncPersonInfoHelperBo;

/**
 * 将任职经历数据转换为人员编制数据的领域服务
 */
public interface ISyncPersonStaffService {

    List<Long> queryUseOrgIdListByOrgId(Long orgId);

    PageHelperVO getOrgPerson(StaffSyncPersonInfoHelperBo syncHelperBo, List<Long> useOrgIdList);

    List<Long> saveToPersonStaffInfo(DynamicObject[] dys);

    void cacheSyncIngTag(Long orgId, boolean syncIng);

    boolean isOrgSyncIng(Long orgId);

    Map<String, Object> getSystemParameterRule(Long orgId);

    void dispatchSyncSpecialRuleStaffTask(Long orgId, String taskName, CloseCallBack closeCallBack, IFormView view, Date startDate);

    void batchDispatchSyncSpecialRuleStaffTask(List<Long> orgIdList, String taskName, CloseCallBack closeCallBack, IFormView view, Date startDate);

    List<DynamicObject> getPerson(StaffSyncPersonInfoHelperBo syncHelperBo, List<Long> person);
}
