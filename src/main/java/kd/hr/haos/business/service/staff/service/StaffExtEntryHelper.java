/*
 * Works out which extension dimensions are active and maps them to entry prefixes, display names
 * and base data entities. The fixed multi-dimension entries are resolved through
 * StaffEntryHelperEnum first, with the extension dimensions as the fallback. Every lookup calls
 * getExtDim again, so each result reflects the current dimension list from
 * StaffDimensionRepository.
 */
package kd.hr.haos.business.service.staff.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.service.staff.helper.StaffEntryHelperEnum;
import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制方案扩展维度（basicdata1..5，分录 f..j）辅助类：只有在编制维度中配置、且多维度明细上有该字段的扩展维度生效
 */
public class StaffExtEntryHelper {

    /**
     * 生效的扩展维度（haos_dynamicdimension：id, number, name, staffdimension, basedata）
     */
    public DynamicObject[] getExtDim() {
        // A dimension is kept only when its staffdimension value is in StaffEntryTempHelperEnum's
        // filter set.
        return Arrays.stream(StaffDimensionRepository.getInstance().listAllDimension())
                .filter(dim -> StaffEntryTempHelperEnum.getFilter().contains(dim.getString("staffdimension")))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 生效的扩展维度分录前缀
     */
    public List<String> getExtDimPrefix() {
        return Arrays.stream(getExtDim()).map(dim -> getExtDimPrefix(dim.getString("staffdimension")))
                .collect(Collectors.toList());
    }

    /**
     * 扩展维度标识对应的分录前缀，未知标识为空串
     */
    public String getExtDimPrefix(String staffdimension) {
        return StaffEntryTempHelperEnum.getPrefixByFieldKey(staffdimension);
    }

    /**
     * 所有多维度分录前缀：岗位、职位、用工关系类型及生效的扩展维度
     */
    public List<String> getAllMulPrefix() {
        List<String> prefixList = StaffEntryHelperEnum.getMultiPrefixList();
        // The active extension prefixes are appended after the fixed multi-dimension prefixes.
        prefixList.addAll(getExtDimPrefix());
        return prefixList;
    }

    /**
     * 分录关键字段的显示名：固定维度取多语言名称，扩展维度取维度名称
     */
    public String getKeyFieldLocaleByPrefix(String prefix) {
        // The fixed-dimension lookup comes first. Extension dimensions are tried only when it
        // gives an empty value, and the result is empty when neither matches.
        String locale = StaffEntryHelperEnum.getKeyFieldLocaleByPrefix(prefix);
        if (!HRStringUtils.isEmpty(locale)) {
            return locale;
        }
        DynamicObject extDim = getExtDimByPrefix(prefix);
        return extDim == null ? "" : extDim.getString("name");
    }

    /**
     * 分录关键字段的基础资料实体：固定维度取枚举配置，扩展维度取维度的基础资料
     */
    public String getKeyFieldEntityNameByPrefix(String prefix) {
        String entityName = StaffEntryHelperEnum.getKeyFieldEntityNameByPrefix(prefix);
        if (!HRStringUtils.isEmpty(entityName)) {
            return entityName;
        }
        DynamicObject extDim = getExtDimByPrefix(prefix);
        // An extension dimension supplies the number of its configured base data entity.
        return extDim == null ? "" : extDim.getString("basedata.number");
    }

    /**
     * Finds the first active dimension whose mapped prefix equals the given one, or returns null.
     */
    private DynamicObject getExtDimByPrefix(String prefix) {
        return Arrays.stream(getExtDim())
                .filter(dim -> HRStringUtils.equals(prefix, getExtDimPrefix(dim.getString("staffdimension"))))
                .findFirst().orElse(null);
    }
}
