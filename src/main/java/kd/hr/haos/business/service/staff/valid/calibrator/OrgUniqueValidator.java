/*
 * Checks that no organization listed in an enabled staff record's entries already appears, for the
 * same year, in another enabled staff record. It turns the record's year date into a minimum and
 * maximum date with TimeConvertUtil and gathers the boid of each entry's organization. It then
 * queries haos_useorgdetail for enabled rows with datastatus 1 that belong to other records within
 * that range. Any match yields a single CalibratorBean.
 */
package kd.hr.haos.business.service.staff.valid.calibrator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidContext;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidService;
import kd.hr.haos.business.util.TimeConvertUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class OrgUniqueValidator implements OrgStaffValidService {
    @Override
    public List<CalibratorBean> valid(OrgStaffValidContext context) {
        List<CalibratorBean> result = new ArrayList<>();
        DynamicObject targetObject = context.getTargetObject();

        // 如果已经停用了，不判断
        if (!HRStringUtils.equals(targetObject.getString("enable"), "1")) {
            return result;
        }

        // 通过编辑页面上的年份，取到查询年份范围
        Date date = targetObject.getDate("year");
        int year = TimeConvertUtil.getYear(date);
        Date minDate = TimeConvertUtil.getMinDate(date);
        Date maxDate = TimeConvertUtil.getMaxDate(date);

        // 通过查询人力编制的分录,查询已存在的编制数据
        DynamicObjectCollection useOrgInfos = targetObject.getDynamicObjectCollection("bentryentity");
        // Collecting into a set drops repeated organizations, so each boid appears once in the
        // "in" filter.
        Set<Long> useOrgIds = useOrgInfos.stream().map(dyn -> dyn.getLong("buseorg.boid"))
                .collect(Collectors.toSet());

        // 同一组织在同一年份中不能存在于其他已启用的人力编制中
        HRBaseServiceHelper useOrgHelper = new HRBaseServiceHelper("haos_useorgdetail");
        QFilter filter = new QFilter("useorgbo", "in", useOrgIds);
        filter.and("staff.year", ">=", minDate);
        filter.and("staff.year", "<=", maxDate);
        filter.and("enable", "=", "1");
        filter.and("datastatus", "=", "1");
        // Rows of the record being validated are excluded, so its own saved entries never count as
        // a conflict.
        filter.and("staff", "!=", targetObject.getLong("id"));

        DynamicObject[] dynamicObjects = useOrgHelper.query("useorg", new QFilter[] {filter});

        if (dynamicObjects.length > 0) {
            // Only dynamicObjects[0] is named, even when several organizations conflict. The year
            // shown is the integer taken from the same date that produced the range.
            String message = String.format(ResManager.loadKDString("“%1$s”存在已启用的人力编制（年份：%2$s），无需重复设置。",
                    "StaffProjectPlugin_1", "hrmp-haos-business", new Object[0]),
                    dynamicObjects[0].getString("useorg.name"), year);
            result.add(new CalibratorBean(message, Boolean.FALSE));
        }

        return result;
    }
}
