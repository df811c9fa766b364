/*
 * Base import strategy for organization staffing entries: it snapshots the form's existing use-org
 * rows and their nested multi-dimension rows, checks each imported entry group, and rewrites
 * use-org references to ids. init must run first, because it fills the lookup maps that the checks
 * and assembleImportPropValue read: dimensions, combo display names, stored staff numbers per org,
 * and use-org id maps. validAndTreatExcelDisplay and assembleImportPropValue walk source one entry
 * group at a time and call initFieldName before working on each group. The prefix and the prefixed
 * field keys are therefore shared mutable state that is valid only for the group being processed.
 * Rows that fail a check are logged as failures and removed from their list in place, so later
 * steps see only the rows that passed.
 */
package kd.hr.haos.business.service.staff.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.service.staff.service.StaffExtEntryHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织编制明细单据之导入-抽象策略类
 */
public abstract class AbStractStaffEntryImport implements IStaffEntryImportStrategy, OrgStaffConstants {

    /**
     * Import event whose entry data map holds, for each import entry name, an ImportLogger as its
     * first element; treatExcelDisplay writes failures there.
     */
    protected BeforeImportEntryEventArgs event;
    /**
     * 在导入时, 根据各分录分类, 将分录导入数据存至 EntryImportData 结构中, 每个分录均对应一个 List<EntryImportData>, 所以
     * source 的 value 对应一个 List<EntryImportData> list
     * 外层的map中 key 为分录标识(即 importEntryName), value 对应该分录标识下的分录
     */
    protected Map<String, List<ImportEntryData>> source;
    /**
     * Form being imported into; init and the unity checks read the current model values from it.
     */
    protected IFormView formView;
    /**
     * 编制数的正则表达式校验
     */
    protected static final Pattern COUNT_PATTERN = Pattern.compile("[0-9]*");

    /**
     * First character of the current import entry name; 'b' goes with the use-org entry
     * (bentryentity), and other letters go with multi-dimension entries. initFieldName resets it
     * for each entry group.
     */
    protected String prefix;

    /**
     * This field and the ones below hold the prefixed import column keys for the current entry
     * group. initFieldName rebuilds them all, so they are valid only after it has run for that
     * group.
     */
    protected String entryKeyField;

    protected String importEntryName;

    protected String keyFieldEntityName;

    protected String entryStaffDimension;

    protected String entryControlStrategy;

    protected String entryElasticControl;

    protected String entryElasticCount;

    protected String entryYearStaff;

    protected String entryStaffYearNumWithSub;

    /**
     * Keys for the twelve month columns of the current group, refilled by initFieldName;
     * intValidator reads the month number back out of each key.
     */
    protected List<String> entryMonthStaffList = Lists.newArrayListWithExpectedSize(16);

    /**
     * 年度编制值在 prefixVsStaffNum 中无法表示, 先手动设置一个非1至12的整数
     */
    protected final Integer YEAR_STAFF_NUM = 13;

    /**
     * Use-org numbers of the form's existing rows, taken in init.
     */
    protected List<String> useOrgNumberList = Lists.newArrayListWithExpectedSize(16);

    /**
     * Every staff dimension, keyed by display name and by number. These maps are built with
     * Collectors.toMap, so two dimensions sharing a name or a number make init throw
     * IllegalStateException.
     */
    protected Map<String, Long> staffDimensionNameVsIdMap;

    protected Map<String, Long> staffDimensionNumberVsIdMap;

    /**
     * Maps combo display text in the current locale to the stored value for the control strategy.
     * Imported cells carry display text, so they are translated through this map before being
     * compared with page values.
     */
    protected Map<String, String> controlStrategyMap;

    protected Map<String, String> elasticControlMap;

    /**
     * Maps a use-org number or name to a replacement cell value {importprop: id, id: ...}. Both
     * maps point at the same map object for each org, and entryNumberTransId puts that object into
     * every matching row, so it must not be changed per row.
     */
    protected Map<String, Map<String, Object>> useOrgNumberVsPropValueMap = Maps.newHashMapWithExpectedSize(16);
    protected Map<String, Map<String, Object>> useOrgNameVsPropValueMap = Maps.newHashMapWithExpectedSize(16);


    /**
     * Numbers of the use orgs whose row has bhavesubentry set.
     */
    protected List<String> hasSubUseOrgNumberList = Lists.newArrayListWithExpectedSize(16);

    /**
     * Staff numbers stored on the form before import, filled only in init. An org or dimension row
     * with no stored month or year value still gets an empty inner map.
     */
    Map<String, Map<String, Map<Integer, Integer>>> prefixVsStaffNumMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Leaves event, source and formView unset; the other constructor supplies them.
     */
    public AbStractStaffEntryImport() {

    }

    public AbStractStaffEntryImport(BeforeImportEntryEventArgs event, Map<String, List<ImportEntryData>> source, IFormView formView) {
        this.event = event;
        this.source = source;
        this.formView = formView;
    }

    /**
     * Supplies the multi-dimension prefixes and the key-field entity name for each prefix.
     */
    private StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();


    @Override
    public void init() {
        // Rows of the use-org entry as they stand on the page before the import.
        DynamicObjectCollection useOrgEntryEntityCol = formView.getModel().getEntryEntity("bentryentity");
        this.useOrgNumberList = useOrgEntryEntityCol.stream().map(entryEntity -> entryEntity.getString("buseorg.number")).collect(Collectors.toList());
        // The condition is always true, so every staff dimension is loaded.
        QFilter qfilter = new QFilter("1", "=", 1);
        final DynamicObject[] staffDimensionDyn = StaffDimensionRepository.getInstance().loadDynamicObjectArray(qfilter);
        staffDimensionNameVsIdMap = Arrays.stream(staffDimensionDyn).collect(Collectors.toMap(dyn -> dyn.getString("name"), dyn -> dyn.getLong("id")));
        staffDimensionNumberVsIdMap = Arrays.stream(staffDimensionDyn).collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn.getLong("id")));
        // Combo items are keyed by localized name, so imported cells match only when written in
        // the current language; a duplicate display name would make toMap throw.
        final List<ValueMapItem> controlStrategyComboItems = ((ComboProp) formView.getModel().getProperty("staffcontrolstrategy")).getComboItems();
        this.controlStrategyMap = controlStrategyComboItems.stream().collect(Collectors.toMap(valueMapItem -> valueMapItem.getName().getLocaleValue(), ValueMapItem::getValue));
        for (DynamicObject useOrgEntryEntity : useOrgEntryEntityCol) {
            boolean haveSubEntry = useOrgEntryEntity.getBoolean("bhavesubentry");
            if (haveSubEntry) {
                this.hasSubUseOrgNumberList.add(useOrgEntryEntity.getString("buseorg.number"));
            }
        }
        final List<ValueMapItem> elasticControlComboItems = ((ComboProp) formView.getModel().getProperty("staffelasticcontrol")).getComboItems();
        this.elasticControlMap = elasticControlComboItems.stream().collect(Collectors.toMap(valueMapItem -> valueMapItem.getName().getLocaleValue(), ValueMapItem::getValue));
        List<String> multiPrefixList = StaffEntryTempHelperEnum.getMultiPrefixList();
        for (DynamicObject useOrgEntryEntity : useOrgEntryEntityCol) {
            long useOrgId = useOrgEntryEntity.getLong("buseorg.id");
            String useOrgNumber = useOrgEntryEntity.getString("buseorg.number");
            String useOrgName = useOrgEntryEntity.getString("buseorg.name");
            // Stored numbers of the org row itself go under prefix 'b', keyed by org number.
            buildPrefixVsStaffNumMap("b", useOrgEntryEntity, useOrgNumber);
            // Imported use-org cells are later replaced by this map, which switches the reference
            // from number or name to id.
            Map<String, Object> propValueMap = Maps.newHashMapWithExpectedSize(2);
            propValueMap.put("importprop", "id");
            propValueMap.put("id", useOrgId);
            this.useOrgNumberVsPropValueMap.put(useOrgNumber, propValueMap);
            useOrgNameVsPropValueMap.put(useOrgName, propValueMap);
            // Nested rows for each multi-dimension prefix are keyed by the org number followed
            // directly by the row's key-field number. For example, org 'A01' with item 'X2' gives
            // 'A01X2'; validatePastYearAndMonth builds the same key.
            for (String multiPrefix : multiPrefixList) {
                DynamicObjectCollection multiEntryCol = useOrgEntryEntity.getDynamicObjectCollection(multiPrefix + "entryentity");
                String keyField = StaffEntryTempHelperEnum.getKeyFieldByPrefix(multiPrefix);
                String entryKeyField = StaffCommonService.addPrefix(multiPrefix, keyField);
                for (DynamicObject multiEntry : multiEntryCol) {
                    final String multiNumber = multiEntry.getString(entryKeyField + ".number");
                    buildPrefixVsStaffNumMap(multiPrefix, multiEntry, useOrgNumber + multiNumber);
                }
            }
        }
    }

    @Override
    public void validAndTreatExcelDisplay() {
        // Only the first character of each entry name matters here, because it is the prefix.
        Set<String> importEntryNameSet = source.keySet();
        List<String> importEntryNamePrefixList = new ArrayList<String>(8);
        for (String importEntryName : importEntryNameSet) {
            importEntryNamePrefixList.add(importEntryName.substring(0, 1));
        }
        boolean errorTemplateFlag = false;
        // A file holding both the use-org entry ('b') and any multi-dimension entry is treated as
        // a wrong template; every group then fails in proposeValidateEntry.
        for (String mulPrefix : staffExtEntryHelper.getAllMulPrefix()) {
            if (importEntryNamePrefixList.contains("b") && importEntryNamePrefixList.contains(mulPrefix)) {
                errorTemplateFlag = true;
                break;
            }
        }

        Set<Map.Entry<String, List<ImportEntryData>>> entries = source.entrySet();
        for (Map.Entry<String, List<ImportEntryData>> entry : entries) {
            // Sets the prefix and column keys for this group before any check reads them.
            initFieldName(entry.getKey());
            List<ImportEntryData> entryEntityImportDataList = entry.getValue();
            if (CollectionUtils.isEmpty(entryEntityImportDataList)) {
                continue;
            }
            // Template-level checks run first, and their failed rows are logged and removed at
            // once.
            Map<Integer, String> indexVsMsgMap = proposeValidateEntry(entryEntityImportDataList, errorTemplateFlag);
            this.treatExcelDisplay(event, entryEntityImportDataList, indexVsMsgMap);
            // If the template check failed, every row of the group is already flagged, so the
            // detailed validate is skipped.
            if (indexVsMsgMap.size() > 0) {
                continue;
            }
            // Field keys are set again before the subclass validate runs for this group.
            initFieldName(entry.getKey());
            indexVsMsgMap = validate(entryEntityImportDataList);
            this.treatExcelDisplay(event, entryEntityImportDataList, indexVsMsgMap);
        }


    }



    protected abstract Map<Integer, String> validate(List<ImportEntryData> entryEntityImportDataList);

    protected abstract Boolean requiredFieldValidate(ImportEntryData importEntryData, StringBuilder errorMsg);

    /**
     * Checks number columns against COUNT_PATTERN, which accepts only digit strings: '-1', '1.5'
     * and ' 3' fail, while '0' and '' pass. Null cells are not checked. Errors are appended to
     * errorMsg, not thrown.
     */
    protected void intValidator(StringBuilder errorMsg, JSONObject data) {
        Object elastaicCount = data.get(entryElasticCount);
        if (Objects.nonNull(elastaicCount)) {
            if (!COUNT_PATTERN.matcher(elastaicCount.toString()).matches()) {
                errorMsg.append(ResManager.loadKDString("弹性额度只能填写正整数，请修改;", "AbStractStaffEntryImport_00",
                        "hrmp-haos-business", new Object[0]));
            }
        }
        Object yearStaff = data.get(this.entryYearStaff);
        if (Objects.nonNull(yearStaff)) {
            if (!COUNT_PATTERN.matcher(yearStaff.toString()).matches()) {
                errorMsg.append(ResManager.loadKDString("年度编制只能填写正整数，请修改;", "AbStractStaffEntryImport_01",
                        "hrmp-haos-business", new Object[0]));
            }
        }
        Object staffNumWithSub = data.get(this.entryStaffYearNumWithSub);
        if (Objects.nonNull(staffNumWithSub)) {
            if (!COUNT_PATTERN.matcher(staffNumWithSub.toString()).matches()) {
                errorMsg.append(ResManager.loadKDString("含下级编制只能填写正整数，请修改;", "AbStractStaffEntryImport_02",
                        "hrmp-haos-business", new Object[0]));
            }
        }
        // Failed months are gathered into one message. For example, months 2 and 5 give '2月、5月、',
        // and the trailing separator is cut off below.
        StringBuilder monthStaffMsg = new StringBuilder();
        for (String entryMonthStaff : entryMonthStaffList) {
            Object monthStaff = data.get(entryMonthStaff);
            if (Objects.nonNull(monthStaff)) {
                if (!COUNT_PATTERN.matcher(monthStaff.toString()).matches()) {
                    // A month key is one prefix letter plus 'monthstaff' (11 characters) plus the
                    // month, so the text from index 11 up to the first underscore is the month
                    // number; 'bmonthstaff10_...' gives '10'. This relies on the key's postfix
                    // beginning with an underscore.
                    int underLineIndex = entryMonthStaff.indexOf("_");
                    String month = entryMonthStaff.substring(11, underLineIndex);
                    monthStaffMsg.append(String.format(ResManager.loadKDString("%s月、", "AbStractStaffEntryImport_03",
                            "hrmp-haos-business", new Object[0]), month));
                }
            }
        }
        if (HRStringUtils.isNotEmpty(monthStaffMsg.toString())) {
            errorMsg.append(String.format(ResManager.loadKDString("“%s”编制只能填写正整数，请修改；", "AbStractStaffEntryImport_04",
                    "hrmp-haos-business", new Object[0]), monthStaffMsg.toString().substring(0, monthStaffMsg.length() - 1)));
        }

    }

    /**
     * Blocks changes to past staffing: rows for a past year, or for past months of the current
     * year, must either be absent or equal the numbers already on the page. 'Past' is measured
     * against the server's current date, and future years are never checked.
     */
    protected void validatePastYearAndMonth(DynamicObject dataEntity, StringBuilder errorMsg, JSONObject data) {
        Long staffCycleId = dataEntity.getLong("staffcycle.id");
        String useOrgNumber = data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")).getString("number");
        Date now = new Date();
        Date year = dataEntity.getDate("year");
        int curYearInt = HRDateTimeUtils.getYear(now);
        int yearInt = HRDateTimeUtils.getYear(year);
        // prefixVsStaffNumMap 结构: 前缀 -> (组织编码[+维度编码] -> (月份 1-12 / 年度 13 -> 编制数))
        Map<String, Map<Integer, Integer>> numberVsStaffMap = prefixVsStaffNumMap.get(prefix);
        Map<Integer, Integer> staffMap;
        // The use-org entry is looked up by org number alone.
        if ("b".equals(prefix)) {
            staffMap = numberVsStaffMap.get(useOrgNumber);
        } else {
            // With no stored rows at all for this multi-dimension prefix, any row for a past
            // period is new data and is rejected. Under the year cycle that means any past-year
            // row. Under the month cycle it means a past-year row, or a current-year row with a
            // value in an earlier month.
            if (Objects.isNull(numberVsStaffMap)) {
                boolean yearJudge = STAFF_CYCLE_YEAR.equals(staffCycleId) && curYearInt > yearInt;
                boolean monthJude = STAFF_CYCLE_MONTH.equals(staffCycleId) && (curYearInt > yearInt ||
                        (curYearInt == yearInt && pastMonthStaffJudge(data, HRDateTimeUtils.getMonth(now))));
                if (yearJudge || monthJude) {
                    errorMsg.append(String.format(ResManager.loadKDString("不允许新增过往年份编制分录数据，请修改;", "AbStractStaffEntryImport_05",
                            "hrmp-haos-business", new Object[0])));
                    return;
                }
            }
            // Without stored rows there is nothing to compare against, so the row is accepted
            // here.
            if (Objects.isNull(numberVsStaffMap)) {
                return;
            }
            String importprop = data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, StaffEntryTempHelperEnum.getKeyFieldByPrefix(prefix)))
                    .getString("importprop");
            // The key-field cell must be given by number to build the lookup key; rows that refer
            // to the item another way are not compared.
            if (!HRStringUtils.equals("number", importprop)) {
                return;
            }

            String keyFieldNumber = data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, StaffEntryTempHelperEnum.getKeyFieldByPrefix(prefix)))
                    .getString("number");
            staffMap = numberVsStaffMap.get(useOrgNumber + keyFieldNumber);
        }

        // Year cycle, past year: the row must already exist, and the imported year value, if any,
        // must equal the stored one under key 13. For example, with 20 stored, an import of 20
        // passes, 21 fails, and a blank cell is not compared.
        if (STAFF_CYCLE_YEAR.equals(staffCycleId) && curYearInt > yearInt) {
            if (CollectionUtils.isEmpty(staffMap)) {
                errorMsg.append(String.format(ResManager.loadKDString("不允许新增过往年份编制分录数据，请修改;", "AbStractStaffEntryImport_05",
                        "hrmp-haos-business", new Object[0])));
                return;
            }
            Integer yearStaffNumImport = data.getInteger(StaffCommonService.addPrefixAndPostfix(prefix, "yearstaff"));
            if (Objects.nonNull(yearStaffNumImport)) {
                Integer yearStaffNum = staffMap.get(YEAR_STAFF_NUM);
                if (!yearStaffNumImport.equals(yearStaffNum)) {
                    errorMsg.append(String.format(ResManager.loadKDString("不允许修改过往年份编制，请修改;", "AbStractStaffEntryImport_06",
                            "hrmp-haos-business", new Object[0])));
                }
            }

        } else if (STAFF_CYCLE_MONTH.equals(staffCycleId)) {
            // Month cycle, past year: all twelve months are compared.
            if (curYearInt > yearInt) {
                if (CollectionUtils.isEmpty(staffMap)) {
                    errorMsg.append(String.format(ResManager.loadKDString("不允许新增过往年份编制分录数据，请修改;", "AbStractStaffEntryImport_07",
                            "hrmp-haos-business", new Object[0])));
                    return;
                }
                validatePastMonth(errorMsg, data, staffMap, 12);
            } else if (curYearInt == yearInt) {
                // Current year: only the months before the current one are compared. In May that
                // is months 1 to 4; in January the loop runs zero times.
                int nowOfMonth = HRDateTimeUtils.getMonth(now);
                validatePastMonth(errorMsg, data, staffMap, nowOfMonth - 1);
            }
        }
    }

    /**
     * When unityStaffMension is set, compares the imported staff dimensions with those on the
     * page. Cell text is split on commas, and each part is mapped to an id by name if a name is
     * given, otherwise by number. Unknown parts become null ids and so do not match. A blank
     * dimension cell is not checked.
     */
    protected void unityStaffDimensionValidate(boolean unityStaffMension, List<Long> staffDimensionFromPageList, StringBuilder errorMsg, JSONObject data) {
        JSONObject jsonObject = data.getJSONObject(entryStaffDimension);
        List<Long> staffDimensionIdList = Lists.newArrayListWithExpectedSize(16);
        if (Objects.nonNull(jsonObject)) {
            String staffDimensionName = jsonObject.getString("name");
            if (Objects.isNull(staffDimensionName)) {
                String staffDimensionNumber = jsonObject.getString("number");
                String[] staffDimensionArr = staffDimensionNumber.split(",");
                for (String staffDimension : staffDimensionArr) {
                    Long staffDimensionId = staffDimensionNumberVsIdMap.get(staffDimension);
                    staffDimensionIdList.add(staffDimensionId);
                }
            } else {
                String[] staffDimensionArr = staffDimensionName.split(",");
                for (String staffDimension : staffDimensionArr) {
                    Long staffDimensionId = staffDimensionNameVsIdMap.get(staffDimension);
                    staffDimensionIdList.add(staffDimensionId);
                }
            }
            // When unity is not required, any dimension set is accepted.
            boolean isSame = true;
            if (unityStaffMension) {
                // The sizes must match and each page id must appear in the imported list; order is
                // ignored. Repeats are not collapsed, so page [1, 2] against imported [1, 1] fails
                // on id 2.
                if (staffDimensionFromPageList.size() == staffDimensionIdList.size()) {
                    for (Long staffDimensionFromPage : staffDimensionFromPageList) {
                        if (!staffDimensionIdList.contains(staffDimensionFromPage)) {
                            isSame = false;
                        }
                    }
                } else {
                    isSame = false;
                }
            }
            if (!isSame) {
                errorMsg.append(ResManager.loadKDString("编制维度不统一，请与控编规则保持一致;",
                        "AbStractStaffEntryImport_08", "hrmp-haos-business", new Object[0]));
            }
        } else {
            return;
        }
    }

    /**
     * Compares imported months 1 to month with the stored values in staffMap, skipping blank
     * cells. A stored month missing from staffMap reads as null and counts as a change. Each
     * differing month appends the message again.
     */
    private void validatePastMonth(StringBuilder errorMsg, JSONObject data, Map<Integer, Integer> staffMap, int month) {
        for (int i = 1; i <= month; i++) {
            Integer monthStaffFromImport = data.getInteger(StaffCommonService.addPrefixAndPostfix(prefix, "monthstaff" + i));
            if (Objects.nonNull(monthStaffFromImport)) {
                // With no stored row, the first filled past month reports once and ends the check.
                if (CollectionUtils.isEmpty(staffMap)) {
                    errorMsg.append(String.format(ResManager.loadKDString("不允许新增过往月份编制分录数据，请修改;", "AbStractStaffEntryImport_09",
                            "hrmp-haos-business", new Object[0])));
                    return;
                }
                Integer monthStaffFormPage = staffMap.get(i);
                if (!monthStaffFromImport.equals(monthStaffFormPage)) {
                    errorMsg.append(String.format(ResManager.loadKDString("不允许修改过往月份编制，请修改;", "AbStractStaffEntryImport_10",
                            "hrmp-haos-business", new Object[0])));
                }
            }
        }
    }


    /**
     * Returns true as soon as any month before curMonth has a value; curMonth 3 checks months 1
     * and 2 only.
     */
    private boolean pastMonthStaffJudge(JSONObject data, int curMonth) {
        for (int i = 1; i < curMonth; i++) {
            Integer monthStaffFromImport = data.getInteger(StaffCommonService.addPrefixAndPostfix(prefix, "monthstaff" + i));
            if (Objects.nonNull(monthStaffFromImport)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the imported control strategy does not map to '3' (the elastic case, per the message
     * below), the elastic method and amount must be blank. A blank or unknown strategy maps to
     * null, so it is checked too.
     */
    protected void notStringControlValidate(StringBuilder errorMsg, JSONObject data) {
        if (!HRStringUtils.equals(controlStrategyMap.get(data.getString(entryControlStrategy)), "3")) {
            String elasticControl = data.getString(entryElasticControl);
            Integer elasticCount = data.getInteger(entryElasticCount);
            StringBuilder elasticEmptyField = new StringBuilder();
            if (HRStringUtils.isNotEmpty(elasticControl)) {
                elasticEmptyField.append(ResManager.loadKDString("弹性方式、", "AbStractStaffEntryImport_11",
                        "hrmp-haos-business", new Object[0]));
            }
            if (Objects.nonNull(elasticCount)) {
                elasticEmptyField.append(ResManager.loadKDString("弹性额度、", "AbStractStaffEntryImport_12",
                        "hrmp-haos-business", new Object[0]));
            }
            // Names of the filled elastic fields are joined with '、', and the last separator is
            // removed before formatting.
            if (HRStringUtils.isNotEmpty(elasticEmptyField.toString())) {
                errorMsg.append(String.format(ResManager.loadKDString("控编方式不为弹性控编时，%s应为空，请修改;", "AbStractStaffEntryImport_13",
                        "hrmp-haos-business", new Object[0]), elasticEmptyField.toString().substring(0, elasticEmptyField.length() - 1)));
            }
        } else {
            return;
        }
    }

    /**
     * When unityControlMode is set, the imported control strategy must match the form header. If
     * the page strategy is elastic ('3'), the elastic method and amount must match as well. Blank
     * imported cells are skipped, and display names go through the combo maps before being
     * compared with stored values.
     */
    protected void unityControlModeValidate(boolean unityControlMode, StringBuilder errorMsg, JSONObject data) {
        if (unityControlMode) {
            DynamicObject dataEntity = formView.getModel().getDataEntity();
            String staffControlStrategyFromPage = dataEntity.getString("staffcontrolstrategy");
            String staffElasticControlFromPage = dataEntity.getString("staffelasticcontrol");
            Integer staffElasticCountFromPage = dataEntity.getInt("staffelasticcount");
            String controlStrategy = data.getString(entryControlStrategy);
            if (HRStringUtils.isNotEmpty(controlStrategy)
                    && !HRStringUtils.equals(controlStrategyMap.get(controlStrategy), staffControlStrategyFromPage)) {
                errorMsg.append(ResManager.loadKDString("控编方式不统一，请与控编规则保持一致;",
                        "AbStractStaffEntryImport_14", "hrmp-haos-business", new Object[0]));
            }
            if (HRStringUtils.equals(staffControlStrategyFromPage, "3")) {
                String elasticControl = data.getString(entryElasticControl);
                if (HRStringUtils.isNotEmpty(elasticControl)
                        && !HRStringUtils.equals(elasticControlMap.get(elasticControl), staffElasticControlFromPage)) {
                    errorMsg.append(ResManager.loadKDString("弹性方式不统一，请与控编规则保持一致;",
                            "AbStractStaffEntryImport_15", "hrmp-haos-business", new Object[0]));
                }
                Integer elasticCount = data.getInteger(entryElasticCount);
                if (Objects.nonNull(elasticCount) && !elasticCount.equals(staffElasticCountFromPage)) {
                    errorMsg.append(ResManager.loadKDString("弹性额度不统一，请与控编规则保持一致;",
                            "AbStractStaffEntryImport_16", "hrmp-haos-business", new Object[0]));
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Second pass over the groups: for each one it sets the field keys and rewrites use-org cells
     * to id references. When it runs after validAndTreatExcelDisplay, only the rows that passed
     * remain to be rewritten.
     */
    @Override
    public void assembleImportPropValue() {
        Set<Map.Entry<String, List<ImportEntryData>>> entries = source.entrySet();
        for (Map.Entry<String, List<ImportEntryData>> entry : entries) {
            initFieldName(entry.getKey());
            List<ImportEntryData> entryEntityImportDataList = entry.getValue();
            entryNumberTransId(entryEntityImportDataList);
        }
    }

    /**
     * Template-level check for one entry group, returning rowNum to message; an empty map lets the
     * group go on to validate. The column set is read from the first row, so the list must not be
     * empty, and the caller skips empty lists.
     */
    protected Map<Integer, String> proposeValidateEntry(List<ImportEntryData> entryEntityImportDataList, boolean errorTemplateFlag) {
        Map<Integer, String> indexVsMsgMap = Maps.newHashMapWithExpectedSize(entryEntityImportDataList.size());
        if (errorTemplateFlag) {
            final String prompt = ResManager.loadKDString("暂不支持同时导入组织编制与多维编制，请选用预置模板进行导入;", "AbStractStaffEntryImport_20",
                    "hrmp-haos-business", new Object[0]);
            onlyDisplayFirstLine(entryEntityImportDataList, indexVsMsgMap, prompt);
            return indexVsMsgMap;
        }
        final Long staffCycleId = formView.getModel().getDataEntity().getLong("staffcycle.id");
        final boolean containsYearStaff = entryEntityImportDataList.get(0).getEntryEntityMapping().getCols().containsKey(prefix + "yearstaff_import");
        // The month cycle needs a template without the year column, and the year cycle needs one
        // with it; any other cycle id makes every template wrong. For example, a month cycle with
        // a 'byearstaff_import' column is rejected.
        final boolean isRightTemplate = ((STAFF_CYCLE_MONTH.equals(staffCycleId) && !containsYearStaff) || (STAFF_CYCLE_YEAR.equals(staffCycleId) && containsYearStaff));
        if (!isRightTemplate) {
            final String prompt = ResManager.loadKDString("导入模板选择不正确，请选择正确的周期模板;", "AbStractStaffEntryImport_17",
                    "hrmp-haos-business", new Object[0]);
            onlyDisplayFirstLine(entryEntityImportDataList, indexVsMsgMap, prompt);
        }
        return indexVsMsgMap;
    }

    /**
     * Flags every row so that all are removed, but gives the message only to the first, so the log
     * shows the reason once. The other rows get an empty message.
     */
    private void onlyDisplayFirstLine(List<ImportEntryData> entryEntityImportDataList, Map<Integer, String> indexVsMsgMap, String prompt) {
        for (int i = 0; i < entryEntityImportDataList.size(); i++) {
            Integer rowNum = entryEntityImportDataList.get(i).getData().getInteger("rowNum");
            if (i == 0) {
                indexVsMsgMap.put(rowNum, prompt);
            } else {
                indexVsMsgMap.put(rowNum, "");
            }
        }
    }

    /**
     * 将校验失败的行写入导入日志, 并从待导入数据中移除
     */
    protected void treatExcelDisplay(BeforeImportEntryEventArgs event, List<ImportEntryData> entryEntityImportDataList, Map<Integer, String> indexVsMsgMap) {
        // Uses importEntryName, so initFieldName must have run for this group. Each flagged row is
        // logged, counted as a failure and added to the total.
        Set<Integer> indexSet = indexVsMsgMap.keySet();
        Map<String, List<Object>> logMap = event.getEntryDataMap();
        ImportLogger importLogger = (ImportLogger) logMap.get(importEntryName).get(0);
        Set<Map.Entry<Integer, String>> indexVsMsgEntries = indexVsMsgMap.entrySet();
        for (Map.Entry<Integer, String> indexVsMsgEntry : indexVsMsgEntries) {
            Integer index = indexVsMsgEntry.getKey();
            importLogger.log(index, indexVsMsgEntry.getValue());
            importLogger.fail();
            importLogger.setTotal(importLogger.getTotal() + 1);
        }
        // Rows are matched by their rowNum data value, the same key used in indexVsMsgMap. They
        // are removed in place through the iterator, so the caller's list shrinks.
        Iterator<ImportEntryData> iterator = entryEntityImportDataList.iterator();
        while (iterator.hasNext()) {
            ImportEntryData entryData = iterator.next();
            Integer rowNum = (Integer) entryData.getData().get("rowNum");
            if (indexSet.contains(rowNum)) {
                iterator.remove();
            }
        }
    }

    /**
     * Derives every per-group column key from the entry name, whose first character is the prefix.
     */
    protected void initFieldName(String importEntryName) {
        this.importEntryName = importEntryName;
        prefix = importEntryName.substring(0, 1);
        String keyField = StaffEntryTempHelperEnum.getKeyFieldByPrefix(prefix);
        this.entryKeyField = StaffCommonService.addPrefixAndPostfix(prefix, keyField);
        this.keyFieldEntityName = staffExtEntryHelper.getKeyFieldEntityNameByPrefix(prefix);
        this.entryStaffDimension = StaffCommonService.addPrefixAndPostfix(prefix, "staffdimension");
        this.entryControlStrategy = StaffCommonService.addPrefixAndPostfix(prefix, "controlstrategy");
        this.entryElasticControl = StaffCommonService.addPrefixAndPostfix(prefix, "elasticcontrol");
        this.entryElasticCount = StaffCommonService.addPrefixAndPostfix(prefix, "elasticcount");
        this.entryYearStaff = StaffCommonService.addPrefixAndPostfix(prefix, "yearstaff");
        this.entryStaffYearNumWithSub = prefix + "yearstaffnumwithsub" + "_impo";
        // Cleared first so month keys from an earlier group do not remain.
        entryMonthStaffList.clear();
        for (int i = 1; i <= 12; i++) {
            entryMonthStaffList.add(StaffCommonService.addPrefixAndPostfix(prefix, "monthstaff" + i));
        }
    }

    /**
     * Records one row's stored month values under keys 1 to 12 and its year value under 13. The
     * third argument is the lookup key, not always a plain org number. getOrDefault returns a new
     * map for a first-seen prefix, and the put below stores it; a later row with the same key
     * replaces the earlier one.
     */
    private void buildPrefixVsStaffNumMap(String prefix, DynamicObject useOrgEntryEntity, String useOrgNumber) {
        Map<String, Map<Integer, Integer>> useOrgNumberVsStaffNumMap = prefixVsStaffNumMap.getOrDefault(prefix, Maps.newHashMapWithExpectedSize(16));
        Map<Integer, Integer> monthVsStaffNumMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 1; i <= 12; i++) {
            // Null months are left out, so an absent key means no stored value rather than zero.
            final Object monthStaffObject = useOrgEntryEntity.get(prefix + "monthstaff" + i);
            if (Objects.nonNull(monthStaffObject)) {
                int monthStaff = useOrgEntryEntity.getInt(prefix + "monthstaff" + i);
                monthVsStaffNumMap.put(i, monthStaff);
            }
        }
        final Object yearStaffObject = useOrgEntryEntity.get(prefix + "yearstaff");
        if (Objects.nonNull(yearStaffObject)) {
            monthVsStaffNumMap.put(YEAR_STAFF_NUM, useOrgEntryEntity.getInt(prefix + "yearstaff"));
        }
        useOrgNumberVsStaffNumMap.put(useOrgNumber, monthVsStaffNumMap);
        prefixVsStaffNumMap.put(prefix, useOrgNumberVsStaffNumMap);
    }


    /**
     * Replaces each row's use-org cell with the id map from init, looked up by number when
     * importprop is 'number' and by name otherwise. An org not on the page maps to null, which is
     * stored as the cell value. Rows without a use-org cell are left as they are.
     */
    private void entryNumberTransId(List<ImportEntryData> entryEntityImportDataList) {
        if (entryEntityImportDataList == null) {
            return;
        }
        for (ImportEntryData importEntryData : entryEntityImportDataList) {
            JSONObject data = importEntryData.getData();
            final String entryUseOrg = StaffCommonService.addPrefixAndPostfix(prefix, "useorg");
            final JSONObject useOrgJsonObject = data.getJSONObject(entryUseOrg);
            if (useOrgJsonObject != null) {
                String importProp = useOrgJsonObject.getString("importprop");
                Map<String, Object> importPropMap;
                if (HRStringUtils.equals(importProp, "number")) {
                    String number = useOrgJsonObject.getString(importProp);
                    importPropMap = this.useOrgNumberVsPropValueMap.get(number);
                }else {
                    String name = useOrgJsonObject.getString(importProp);
                    importPropMap = this.useOrgNameVsPropValueMap.get(name);
                }
                data.put(entryUseOrg, importPropMap);
            }
        }
    }
}
