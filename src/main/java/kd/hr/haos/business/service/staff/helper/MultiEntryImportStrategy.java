/*
 * Imports the multi-subtable entries of a staffing form (the subtables under each use-organization
 * row) and validates them. init reads the form's use-organization rows and fills the lookup state
 * held in this class's fields: key-value maps, allowed and enabled value lists, permitted values,
 * use-org/key pairs and an admin-org id to boId map. assembleImportPropValue then replaces each
 * imported row's key-field JSON with the matching map from that state. validate checks each row
 * against the same state and returns a message per failing row number. init has to run before the
 * other two, because they only read what it filled.
 */
package kd.hr.haos.business.service.staff.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.service.staff.service.StaffExtEntryHelper;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Strategy for the prefixed subtable entries; prefix, entryKeyField, source, formView and
 * useOrgNumberList are inherited fields that the per-row code reads.
 */
public class MultiEntryImportStrategy extends AbStractStaffEntryImport  {

    public MultiEntryImportStrategy() {}

    /**
     * Arguments are passed on in the superclass's order (event first), which differs from this
     * constructor's order.
     */
    public MultiEntryImportStrategy(Map<String, List<ImportEntryData>> source, IFormView formView,
                                    BeforeImportEntryEventArgs event) {
        super(event, source, formView);
    }

    /**
     * Two lookup maps built by init: index 0 serves rows imported by "number", index 1 rows
     * imported by any other property. Inner keys are boId + prefix + value for prefix "c" and
     * prefix + value otherwise, as built in entryNumberTransId.
     */
    Map<String, Map<String, Object>>[] keyVsPropValueMapArray = new Map[2];
    /**
     * 行政组织vs行政组织BoId
     */
    Map<Long, Long> adminOrgIdVsBoIdMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 前缀vs导入属性vs信息类型vs信息列表
     */
    Map<String, Map<String, Map<String, List<String>>>> prefixVsImportTypeVsValueList = Maps.newHashMapWithExpectedSize(16);
    /**
     * 导入属性vs 有权限信息列表
     */
    Map<String, List<String>> hasPermJobValueListMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 使用组织+多子表关键字段拼接值列表
     */
    List<String> groupNumberList = Lists.newArrayListWithExpectedSize(16);
    /**
     * 分录业务类
     */
    private StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();

    @Override
    public void init() {
        super.init();
        //1.获取所有使用组织boId
        DynamicObjectCollection useOrgEntryEntityCol = formView.getModel().getEntryEntity("bentryentity");
        // boIds follow the order of the use-org rows and are the scope passed to both helper
        // lookups below.
        List<Long> useOrgBoIdList = useOrgEntryEntityCol.stream().map(entryEntity -> entryEntity.getLong("buseorg.boid")).collect(Collectors.toList());

        //2.构建 关键字段导入值 -> 关键字段数据 映射（0为编码，1为名称）
        StaffEntryImportHelper staffEntryImportHelper = new StaffEntryImportHelper(source, formView.getModel());
        List orgIdList = Collections.singletonList(formView.getModel().getDataEntity().getLong("org.id"));
        // Replaces the initial empty two-slot array with the one the helper builds for the form's
        // single org.
        keyVsPropValueMapArray = staffEntryImportHelper.buildMultiVsPropValueMap(orgIdList, useOrgBoIdList);

        //3.使用组织编号 + 多子表关键字段号 校验
        List<String> multiPrefixList = StaffEntryTempHelperEnum.getMultiPrefixList();
        // Walks every use org × every multi prefix × every existing subtable row, so
        // groupNumberList holds the pairs already on the form.
        for(DynamicObject useOrgEntryEntity : useOrgEntryEntityCol) {
            String useOrgNumber = useOrgEntryEntity.getString("buseorg.number");
            for(String multiPrefix : multiPrefixList) {
                DynamicObjectCollection multiEntryCol = useOrgEntryEntity.getDynamicObjectCollection(multiPrefix + "entryentity");
                for(DynamicObject multiEntry : multiEntryCol) {
                    String keyFieldNumber = multiEntry.getString(multiPrefix + StaffEntryTempHelperEnum.getKeyFieldByPrefix(multiPrefix) + ".number");
                    // Duplicates are kept; validate only needs contains, so a repeated pair has no
                    // effect.
                    groupNumberList.add(useOrgNumber + keyFieldNumber.replaceAll("POS_", ""));
                }
            }
        }

        //4.多子表关键字段信息编码集合，包含禁用信息。
        prefixVsImportTypeVsValueList = staffEntryImportHelper.getMultiNumberAndNameList(useOrgBoIdList);

        //5.获取有权限职位信息
        long orgId = formView.getModel().getDataEntity().getLong("org.id");
        // Same form org as step 2, read again from the model.
        hasPermJobValueListMap = staffEntryImportHelper.getHasPermJobInfo(Collections.singletonList(orgId));

        //6.行政组织Id vs 行政组织BoId
        for(DynamicObject useOrgEntryEntity: useOrgEntryEntityCol) {
            long useOrgId = useOrgEntryEntity.getLong("buseorg.id");
            long useOrgBoId = useOrgEntryEntity.getLong("buseorg.boid");
            // If two rows share an admin-org id, the later row's boId wins.
            adminOrgIdVsBoIdMap.put(useOrgId, useOrgBoId);
        }
    }

    @Override
    public void validAndTreatExcelDisplay() {
        // excel 上处理导入数据
        super.validAndTreatExcelDisplay();
    }

    @Override
    protected Map<Integer, String> validate(List<ImportEntryData> entryEntityImportDataList) {
        Map<Integer, String> indexVsMsgMap = Maps.newHashMapWithExpectedSize(entryEntityImportDataList.size());
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        // 统一控制模式
        boolean unityControlMode = dataEntity.getBoolean("staffproject.unitycontrolmode");
        //1.获取使用组织不为空的数据
        List<ImportEntryData> useOrgNotNullDataList =
                entryEntityImportDataList.stream().filter(data -> Objects.nonNull(data.getData().getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")))).collect(Collectors.toList());
        //2.获取关键字段不为空的数据
        List<ImportEntryData> keyFieldNotNullDataList =
                entryEntityImportDataList.stream().filter(data -> Objects.nonNull(data.getData().getJSONObject(entryKeyField))).collect(Collectors.toList());
        // These stay empty when no row has a use org or no row has a key field; the grouping map
        // then stays empty as well.
        String useOrgImportProp = "";
        String keyFieldImportProp = "";
        //3.使用组织 vs 关键字段的 importProp-Value 集合
        Map<String, List<String>> useOrgVsKeyFieldListMap = Maps.newHashMapWithExpectedSize(16);
        // The import property is taken from the first non-null row only, so all rows are treated
        // as imported by that same property.
        if(!CollectionUtils.isEmpty(useOrgNotNullDataList) && !CollectionUtils.isEmpty(keyFieldNotNullDataList)) {
            //使用组织 导入属性
            useOrgImportProp = useOrgNotNullDataList.get(0).getData().getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")).getString("importprop");
            //关键字段 导入属性
            keyFieldImportProp = keyFieldNotNullDataList.get(0).getData().getJSONObject(entryKeyField).getString("importprop");
            // Effectively final copies so the lambdas below can capture them.
            String finalUseOrgImportProp = useOrgImportProp;
            String finalKeyFieldImportProp = keyFieldImportProp;
            // Groups rows having both fields by use-org value, keeping duplicate key values. For
            // example, rows (O1,P1), (O1,P1), (O2,P1) give O1→[P1,P1] and O2→[P1], which step 5
            // counts.
            useOrgVsKeyFieldListMap = entryEntityImportDataList.stream().filter(importEntryData -> Objects.nonNull(importEntryData.getData().getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg"))))
                    .filter(importEntryData -> Objects.nonNull(importEntryData.getData().getJSONObject(entryKeyField)))
                    .collect(Collectors.groupingBy(importEntryData -> importEntryData.getData().getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg"))
                                    .getString(finalUseOrgImportProp),
                            Collectors.mapping(importData -> importData.getData().getJSONObject(entryKeyField).getString(finalKeyFieldImportProp),
                                    Collectors.toList())));
        }
        for (ImportEntryData importEntryData : entryEntityImportDataList) {
            StringBuilder errorMsg = new StringBuilder();
            JSONObject data = importEntryData.getData();
            // The spreadsheet row number is the result key; two rows with the same rowNum would
            // share one entry.
            Integer rowNum = data.getInteger("rowNum");
            //2.必填校验
            if(!requiredFieldValidate(importEntryData, errorMsg)) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }
            //3.校验使用组织数据真实性(与主表数据中分录数据比对)
            String useOrgNumber = data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")).getString("number");
            if(!useOrgNumberList.contains(useOrgNumber)) {
                errorMsg.append(ResManager.loadKDString("使用组织编码填写不正确，请修改;",
                        "MultiEntryImportStrategy_00", "hrmp-haos-business", new Object[0]));
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }
            //4.校验多子表关键字段是否是可用的
            // 4.1 拿到导入属性，根据导入属性进行业务数据校验。
            String importPropValue = data.getJSONObject(entryKeyField).getString(keyFieldImportProp);
            // Only position, job and labor-relation prefixes get existence, permission and
            // enablement checks; other prefixes go straight to the duplicate check.
            if(Arrays.asList("c", "d", "e").contains(prefix)) {
                // 4.2 多子表 - 导入属性vs 信息列表（包含禁用）
                Map<String, Map<String, List<String>>> importTypeVsValueListMap = prefixVsImportTypeVsValueList.getOrDefault(prefix,new HashMap<>());
                // 4.3 根据导入属性获取 信息列表
                Map<String, List<String>> valueListMap = importTypeVsValueListMap.getOrDefault(keyFieldImportProp,new HashMap<>());
                // 4.4 期间有效信息编码值列表
                List<String> allValueList = valueListMap.getOrDefault("allInfo", new ArrayList<>());
                // 4.5 多子表关键字段 本地化名称
                String keyFieldLocale = staffExtEntryHelper.getKeyFieldLocaleByPrefix(prefix);
                // 4.6 期间有效的信息中不包含填写的关键字段值，则编码填写不正确
                if(!allValueList.contains(importPropValue)) {
                    errorMsg.append(String.format(ResManager.loadKDString("“%s”编码填写不正确，请修改；",
                            "MultiEntryImportStrategy_03", "hrmp-haos-business", new Object[0]),
                            keyFieldLocale));
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }
                // 4.7 有权限信息编码值列表
                List<String> hasPermValueList = hasPermJobValueListMap.get(keyFieldImportProp);
                // 4.8 多子表职位导入校验，填写的信息仅在有权限的信息列表中
                if(HRStringUtils.equals("d",prefix) && !hasPermValueList.contains(importPropValue)) {
                    errorMsg.append(String.format(ResManager.loadKDString("数据不在用户权限范围内，不允许导入;",
                            "MultiEntryImportStrategy_01", "hrmp-haos-business", new Object[0])));
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }
                // 4.9 多子表岗位导入校验，填写的信息在使用组织+导入字段值信息列表中
                String groupKey = useOrgNumber + importPropValue;
                // Position rows must match a use-org/position pair already on the form, e.g.
                // "ORG01P001" above.
                if(HRStringUtils.equals("c",prefix) && !groupNumberList.contains(groupKey)) {
                    errorMsg.append(String.format(ResManager.loadKDString("“%s”编码填写不正确，请修改；",
                            "MultiEntryImportStrategy_03", "hrmp-haos-business", new Object[0]),
                            keyFieldLocale));
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }
                // 4.10. 启用信息编码值列表
                List<String> enableValueList = valueListMap.get("enableInfo");
                // 岗位导入不校验禁用
                if(!HRStringUtils.equals("c",prefix) && !enableValueList.contains(importPropValue)) {
                    errorMsg.append(String.format(ResManager.loadKDString("“%s”已禁用，不允许导入；",
                            "MultiEntryImportStrategy_02", "hrmp-haos-business", new Object[0]),
                            keyFieldLocale));
                    indexVsMsgMap.put(rowNum, errorMsg.toString());
                    continue;
                }
            }
            // 5.同一使用组织，相同的关键字段值，导入两条或两条以上数据
            List<String> keyFieldList = useOrgVsKeyFieldListMap.get(data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")).getString(useOrgImportProp));
            // Flags every occurrence of a repeated value, so both rows of a duplicate pair get the
            // message.
            if(keyFieldList.contains(importPropValue) && isRepeat(keyFieldList, importPropValue)) {
                errorMsg.append(String.format(ResManager.loadKDString("同一使用组织下存在两行相同的数据[%s]，请修改;",
                        "MultiEntryImportStrategy_04", "hrmp-haos-business", new Object[0]), importPropValue));
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }
            // 6.整数类型校验
            intValidator(errorMsg, data);
            // 7.校验不通过，无需进行时态校验
            if(HRStringUtils.isNotEmpty(errorMsg.toString())) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }
            //编制是否存在生效/失效的变动记录
            boolean existEnableOrDisableDyn = StaffRepository.getInstance().isExistEnableOrDisableDynById(dataEntity.getLong("id"));
            //参数-允许修改过去月份数
            long orgId = dataEntity.getLong("org.id");
            Boolean enableModify = SystemParamHelper.getStaffPastMonthModifyParameter(orgId);
            // The past-month check runs only when the parameter does not allow changing past
            // months and the form already has an enable or disable change record.
            if(!enableModify && existEnableOrDisableDyn) {
                // 8.时态校验
                validatePastYearAndMonth(dataEntity, errorMsg, data);
            }
            // 9.统一控制模式校验
            unityControlModeValidate(unityControlMode, errorMsg, data);
            // 10.非字符控制校验
            notStringControlValidate(errorMsg, data);
            // Steps 8 to 10 only add text, so a row is reported once with all of their messages
            // together.
            if(HRStringUtils.isNotEmpty(errorMsg.toString())) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
            }
        }
        return indexVsMsgMap;
    }

    /**
     * 同一使用组织，相同的关键字段值，导入两条或两条以上数据
     */
    private boolean isRepeat(List<String> keyFieldList, String importPropValue) {
        int count = 0;
        for(String keyField : keyFieldList) {
            if(HRStringUtils.equals(keyField, importPropValue) && ++count > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void assembleImportPropValue() {
        super.assembleImportPropValue();
        Set<Map.Entry<String, List<ImportEntryData>>> entries = source.entrySet();
        for (Map.Entry<String, List<ImportEntryData>> entry : entries) {
            // Each source key is passed to initFieldName before its rows are converted; the
            // conversion reads the inherited prefix and entryKeyField fields.
            super.initFieldName(entry.getKey());
            List<ImportEntryData> entryEntityImportDataList = entry.getValue();
            entryNumberTransId(entryEntityImportDataList);
        }
    }

    /**
     * Rewrites each row's key-field JSON in place with the looked-up property map; rows missing a
     * use org, a key field or a match are left unchanged.
     */
    private void entryNumberTransId(List<ImportEntryData> entryEntityImportDataList) {
        if(entryEntityImportDataList == null) {
            return;
        }
        for(ImportEntryData importEntryData : entryEntityImportDataList) {
            JSONObject data = importEntryData.getData();
            // 使用组织
            String entryUseOrg = StaffCommonService.addPrefixAndPostfix(prefix, "useorg");
            JSONObject useOrgJsonObjectForMul = data.getJSONObject(entryUseOrg);
            if(Objects.isNull(useOrgJsonObjectForMul)) {
                continue;
            }
            Long orgId = useOrgJsonObjectForMul.getLong("id");
            // 行政组织ID -> BoId
            Long adminOrgBoId = adminOrgIdVsBoIdMap.get(orgId);
            JSONObject keyFieldJsonObject = data.getJSONObject(entryKeyField);
            if(Objects.isNull(keyFieldJsonObject)) {
                continue;
            }
            // 获取导入属性
            String importProp = keyFieldJsonObject.getString("importprop");
            // 获取导入属性值
            String importPropValue = keyFieldJsonObject.getString(importProp);
            String orgBoIdPrefixKeyField;
            // 为岗位，则 行政组织BoId + prefix + 导入属性值
            if(HRStringUtils.equals(prefix, "c")) {
                // Positions are scoped by org. For example, boId 1001, prefix "c" and value "P001"
                // give key "1001cP001"; other prefixes give keys like "dJ01".
                orgBoIdPrefixKeyField = adminOrgBoId + prefix + importPropValue;
            } else {
                // 前缀 + 导入属性值
                orgBoIdPrefixKeyField =  prefix + importPropValue;
            }
            Map<String, Map<String, Object>> keyVsPropValueMap;
            // keyVsPropValueMapArray  0为编码，1为名称
            if(HRStringUtils.equals(importProp, "number")) {
                keyVsPropValueMap = keyVsPropValueMapArray[0];
            } else {
                keyVsPropValueMap = keyVsPropValueMapArray[1];
            }
            if(keyVsPropValueMap == null) {
                continue;
            }
            Map<String, Object> keyImportPropMap = keyVsPropValueMap.get(orgBoIdPrefixKeyField);
            // The row's JSON now holds the resolved values, while unmatched rows keep the raw
            // import JSON that validation then checks.
            if(keyImportPropMap != null) {
                // 将导入转换值注入import数据源中
                data.put(entryKeyField, keyImportPropMap);
            }
        }
    }

    /**
     * 必填关键字段
     */
    @Override
    protected Boolean requiredFieldValidate(ImportEntryData importEntryData, StringBuilder errorMsg) {
        // Each missing field name is followed by the list separator "、", and the last separator is
        // cut before formatting. For example, a row missing both fields yields "use org、position"
        // inside the message.
        StringBuilder emptyField = new StringBuilder();
        JSONObject data = importEntryData.getData();
        if(Objects.isNull(data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")))) {
            emptyField.append(ResManager.loadKDString("使用组织、","MultiEntryImportStrategy_05","hrmp-haos-business", new Object[0]));
        }
        // Prefix "b" rows need only a use org; every other prefix also needs its key field.
        if(!HRStringUtils.equals("b",prefix) && Objects.isNull(data.getJSONObject(entryKeyField))) {
            emptyField.append(staffExtEntryHelper.getKeyFieldLocaleByPrefix(prefix));
            emptyField.append("、");
        }
        if(HRStringUtils.isNotEmpty(emptyField.toString())) {
            errorMsg.append(String.format(ResManager.loadKDString("请填写“%s”。",
                    "MultiEntryImportStrategy_06", "hrmp-haos-business", new Object[0]),
                    emptyField.toString().substring(0, emptyField.toString().length()-1)));
        }
        // Passes only when errorMsg is empty, which also counts text already in errorMsg before
        // the call; validate always passes a fresh builder.
        return HRStringUtils.isEmpty(errorMsg.toString());
    }
}
