/*
 * Prepares and writes the rows of a staff distribution form: it turns saved use-org rows plus
 * batched lookups into row parameter objects, appends position, job and labor-relation child rows
 * from id sets, and writes a batch of rows into the form model before refreshing the view. It also
 * deletes entries, picks which dimension tab to show, checks whether the fields of a previous
 * staff cycle still hold nonzero counts, and finds the largest per-dimension total. Every method
 * is static; the only shared state is the static TimeLogger and Log. Writes to the model are
 * bracketed by beginInit and endInit, and the view is refreshed only afterwards.
 */
package kd.hr.haos.business.service.staff.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffOrgEmpCountRepository;
import kd.hr.haos.business.service.staff.bean.StaffEntryParamBO;
import kd.hr.haos.business.service.staff.bean.StaffProjectBo;
import kd.hr.haos.business.service.staff.bean.UseOrgEntryParamBO;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * @Description 编制分布表单分录处理帮助类
 **/
public class StaffEntryHelper implements OrgStaffConstants {

    /**
     * Shared by every call; checkForError is invoked at labelled checkpoints before and after the
     * batch write and the view refresh.
     */
    private static TimeLogger timeLogger = TimeLogger.create();
    private static final Log logger = LogFactory.getLog(StaffEntryHelper.class);

    /**
     * 帮助方法，用来创建新的行对象，其中 keepOriginalData 如果是 true，将不删除原有数据进行额外创建新的
     *
     * @param model 视图模型
     * @param view  视图
     */
    public static void batchCreateNewEntryRow(AbstractFormDataModel model, IFormView view,
                                              List<? extends StaffEntryParamBO> entryParamBOs) {
        // An empty list returns before the model is touched, so existing rows survive.
        if (CollectionUtils.isEmpty(entryParamBOs)) {
            return;
        }
        // The first element decides the target entry and the keep flag for the whole batch, so all
        // elements are expected to target the same entry.
        String entryName = entryParamBOs.get(0).getEntryName();
        if (!entryParamBOs.get(0).isKeepOriginalData()) {
            // Without the keep flag, existing rows are cleared and the batch replaces them; with
            // it, the new rows are appended.
            model.deleteEntryData(entryName);
        }

        // The batch write happens between beginInit and endInit, and updateView is called only
        // after endInit.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // 添加字段
        entryParamBOs.get(0).addField(vs);
        for (StaffEntryParamBO staffEntryParamBO : entryParamBOs) {
            // Rows whose admin org id is 0 are logged and skipped, so fewer rows than list
            // elements can be written.
            if (staffEntryParamBO.getAdminOrgId() == 0) {
                logger.info("StaffInitEntryDataService#batchCreateNewEntryRow adminOrgId is null");
                continue;
            }

            // 如果 dyn 不为 null 说明是根据一个 dyn 来创建的
            if (staffEntryParamBO.getDyn() != null) {
                // A row backed by a saved object takes its values from it; otherwise addRow
                // supplies the values without a source object.
                staffEntryParamBO.addRowFromDyn(vs);
            } else {
                // 没有直接指定任何字段值
                staffEntryParamBO.addRow(vs);
            }
        }
        timeLogger.checkForError("staffcosttime#before StaffEntryHelper#batchCreateNewEntryRow2222:");
        // All collected rows are created in a single call from the shared setter.
        model.batchCreateNewEntryRow(entryName, vs);
        timeLogger.checkForError("staffcosttime#after StaffEntryHelper#batchCreateNewEntryRow2222:");
        model.endInit();
        timeLogger.checkForError("staffcosttime#before StaffEntryHelper#updateView:");
        // Refreshes only the target entry so the new rows appear.
        view.updateView(entryName);
        timeLogger.checkForError("staffcosttime#after StaffEntryHelper#updateView:");
    }

    /**
     * 构建主表的分录实体
     *
     * @param model 模型
     * @param useOrgInfoArr 业务单元信息
     * @param dutyOrgInfoArr 职能部门信息
     * @return 主表分录数据
     */
    public static List<UseOrgEntryParamBO> buildUseOrgEntryParamBO(
            AbstractFormDataModel model, DynamicObject[] useOrgInfoArr, DynamicObject[] dutyOrgInfoArr) {

        // 业务单元ids
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
        // Two id sets are kept: useorg.id keys the name lookup and the duty map, while useorg.boid
        // keys the employee counts and the structure info. Duplicates collapse, so each org is
        // queried once.
        Set<Long> adminOrgBOIds = Sets.newHashSetWithExpectedSize(16);
        // A first pass gathers all ids so each lookup below runs once for the whole array rather
        // than once per row.
        for (DynamicObject dyn : useOrgInfoArr) {
            adminOrgIds.add(dyn.getLong("useorg.id"));
            adminOrgBOIds.add(dyn.getLong("useorg.boid"));
        }
        // 以单据最后修改时间查询
        Date lastModifyTime = (Date) model.getValue("modifytime");
        // 复用查询行政组织
        Map<Long, String> orgLongNameMap = StaffCommonService.getOrgNameMap(adminOrgIds, lastModifyTime);

        // 查询在职人员数
        DynamicObject[] staffOrgEmpCountArr = StaffOrgEmpCountRepository.getInstance()
                .queryStaffEmpCountByOrgId(new ArrayList<>(adminOrgBOIds));
        // Keyed by useorgbo.id; if the query returns two rows for one id, the merge keeps the
        // first. The duty map built below has no merge function, so a repeated dutyorg.id there
        // makes Collectors.toMap throw IllegalStateException.
        Map<Long, DynamicObject> staffOrgEmpInfoMap = Arrays.stream(staffOrgEmpCountArr).collect(
                Collectors.toMap(dyn -> dyn.getLong("useorgbo.id"), dyn -> dyn, (v1, v2) -> v1));

        // 查询机构层级、机构长编码
        Map<Long, DynamicObject> structInfoMap = StaffCommonService.getStructInfoByOrgId(adminOrgBOIds, lastModifyTime);

        // 单据的本级编制
        Map<Long, DynamicObject> dutyIdInfoMap = Arrays.stream(dutyOrgInfoArr).collect(
                Collectors.toMap(dyn -> dyn.getLong("dutyorg.id"), dyn -> dyn));

        // One parameter object is built per element of useOrgInfoArr, in input order.
        List<UseOrgEntryParamBO> paramBOs = Lists.newArrayListWithExpectedSize(16);

        // The rounding type comes from the system parameter "elasticcountgroup" of the form's org;
        // a null "org" value throws NullPointerException here.
        String roundType = (String) StaffCommonService.getSystemParam(
                ((DynamicObject) model.getValue("org")).getLong("id"), "elasticcountgroup");
        // A missing staff cycle is stored as id 0 on every row.
        DynamicObject staffCycle = (DynamicObject) model.getValue("staffcycle");
        for (DynamicObject dyn : useOrgInfoArr) {
            long adminOrgId = dyn.getLong("useorg.id");
            long adminOrgBOId = dyn.getLong("useorg.boid");
            // Each row targets "bentryentity" keyed by "buseorg" with the useorg.id, so a row
            // whose useorg.id is 0 is later skipped by batchCreateNewEntryRow.
            UseOrgEntryParamBO useOrgEntry = new UseOrgEntryParamBO(
                    "bentryentity", "buseorg", adminOrgId);
            useOrgEntry.setId(dyn.getLong("id"));
            useOrgEntry.setBoId(adminOrgBOId);
            useOrgEntry.setDyn(dyn);
            useOrgEntry.setRoundType(roundType);
            useOrgEntry.setStaffCycleId(staffCycle == null ? 0 : staffCycle.getLong("id"));

            // 职能部门本级编制
            DynamicObject dutyOrgInfo = dutyIdInfoMap.get(adminOrgId);
            // Orgs without a matching duty row keep the object's default year staff count with
            // subordinates.
            if (dutyOrgInfo != null) {
                useOrgEntry.setYearStaffNumWithSub(dutyOrgInfo.getInt("staffcount"));
            }

            // 设置机构层级、机构长编码
            DynamicObject structInfo = structInfoMap.get(adminOrgBOId);
            // Without structure info, the long number and level stay unset.
            if (structInfo != null) {
                useOrgEntry.setStructLongNumber(structInfo.getString("structlongnumber"));
                useOrgEntry.setLevel(structInfo.getInt("level"));
            }

            DynamicObject staffOrgEmpCount = staffOrgEmpInfoMap.get(adminOrgBOId);
            // Orgs with no employee-count row keep the default direct number.
            if (staffOrgEmpCount != null) {
                useOrgEntry.setDirectNum(staffOrgEmpCount.getInt("count"));
            }
            // 行政组织长名称
            useOrgEntry.setLongName(orgLongNameMap.get(adminOrgId));
            // 注意，行政上级组织是 parentorg.id
            // 不是 parentOrg_id
            useOrgEntry.setParentOrgId(dyn.getLong("useorg.parentorg.id"));
            // 上级分录id
            useOrgEntry.setParentEntryId(dyn.getLong("pid"));

            // 固定编制维度信息
            StaffProjectBo staffProjectBo = new StaffProjectBo(
                    dyn.get("controlstrategy"), dyn.get("elasticcontrol"),
                    dyn.get("elasticcount"),
                    dyn.getDynamicObjectCollection("staffdimension"));
            // The control strategy, elastic control and elastic count carried here are what
            // buildDimensionInfo later copies onto each child row.
            useOrgEntry.setStaffProjectBo(staffProjectBo);

            paramBOs.add(useOrgEntry);
        }
        // Returns the list; nothing is written to the model here.
        return paramBOs;
    }

    /**
     * 填充子其他维度的分录
     *
     * @param positionAndJobIds 岗位和职务ids
     */
    public static void buildChildEntryData(Set<Long> dimensionIds, HashSet<Long>[] positionAndJobIds,
                                           DynamicObjectCollection positionListAll, DynamicObjectCollection jobListAll,
                                           DynamicObjectCollection laborListAll, Set<Long> laborRelTypeIds,
                                           StaffProjectBo staffProjectBo, DynamicObject useOrgInfo) {
        // With no dimension ids, nothing is added, and the existing child rows are not copied into
        // the All collections either.
        if (CollectionUtils.isEmpty(dimensionIds)) {
            return;
        }

        // New child rows are appended to these collections of useOrgInfo itself before being
        // copied into the All collections.
        DynamicObjectCollection positionInfoList = useOrgInfo.getDynamicObjectCollection(
                "centryentity");
        DynamicObjectCollection jobInfoList = useOrgInfo.getDynamicObjectCollection("dentryentity");
        DynamicObjectCollection laborInfoList = useOrgInfo.getDynamicObjectCollection(
                "eentryentity");

        // Index 0 holds the ids for the "c" entry and index 1 those for the "d" entry; only a
        // non-empty array is checked, so when 1020 is present the array needs a second slot.
        if (positionAndJobIds != null && positionAndJobIds.length > 0) {
            // Dimension 1010 fills the "c" entry, 1020 the "d" entry and 1050 the "e" entry, each
            // from its own id set.
            if (dimensionIds.contains(1010L)) {
                buildDimensionInfo("c", positionAndJobIds[0], positionInfoList, staffProjectBo);
            }
            if (dimensionIds.contains(1020L)) {
                buildDimensionInfo("d", positionAndJobIds[1], jobInfoList, staffProjectBo);
            }
        }
        // Labor-relation rows are added only when both the dimension and some ids are present.
        if (dimensionIds.contains(1050L) && !CollectionUtils.isEmpty(laborRelTypeIds)) {
            buildDimensionInfo("e", laborRelTypeIds, laborInfoList, staffProjectBo);
        }

        // Copied after the additions, so each All collection receives both the org's existing rows
        // and the rows just added.
        positionListAll.addAll(positionInfoList);
        jobListAll.addAll(jobInfoList);
        laborListAll.addAll(laborInfoList);
    }

    /**
     * 按关键字段为子分录追加行
     *
     * @param prefix         前缀
     * @param keyFieldIds    关键字段ids（岗位、职务、用工关系）
     * @param subEntries     子分录集合
     * @param staffProjectBo 项目信息
     */
    public static void buildDimensionInfo(String prefix,
                                          Set<Long> keyFieldIds,
                                          DynamicObjectCollection subEntries, StaffProjectBo staffProjectBo) {

        // An empty id set adds no rows.
        if (CollectionUtils.isEmpty(keyFieldIds)) {
            return;
        }

        // New rows use the collection's own type so they carry that entry's fields.
        DynamicObjectType objectType = subEntries.getDynamicObjectType();
        // One new row per id, in the set's iteration order; ids already present in the collection
        // are not checked for, so they gain a second row.
        for (long keyFieldId : keyFieldIds) {
            DynamicObject dyn = new DynamicObject(objectType);
            // The prefix picks the key field; any prefix other than "c" or "d" writes
            // elaborreltype_id.
            if ("c".equals(prefix)) {
                dyn.set("cdutyworkrole_id", keyFieldId);
            } else if ("d".equals(prefix)) {
                dyn.set("djob_id", keyFieldId);
            } else {
                dyn.set("elaborreltype_id",keyFieldId);
            }

            // 固定维度的赋值
            dyn.set(prefix + "controlstrategy", staffProjectBo.getControlStrategy());
            dyn.set(prefix + "elasticcontrol", staffProjectBo.getElasticControl());
            dyn.set(prefix + "elasticcount", staffProjectBo.getElasticCount());

            // The row is appended directly to the passed collection, which mutates its owner.
            subEntries.add(dyn);
        }
    }

    /**
     * 删除一个分录数据
     *
     * @param model     模型
     * @param entryName 分录名称
     */
    public static void deleteEntryDataByName(AbstractFormDataModel model, String entryName) {
        // Deletion is bracketed by beginInit and endInit, and no view refresh is done here.
        model.beginInit();
        model.deleteEntryData(entryName);
        model.endInit();
    }

    /**
     * 按前缀删除分录数据
     *
     * @param model      模型
     * @param prefixList 前缀列表
     */
    public static void deleteEntryDataByPrefix(AbstractFormDataModel model,List<String> prefixList) {
        // Each prefix gets its own beginInit/endInit bracket around deleting the entry named by
        // StaffCommonService.addPrefix.
        for (String prefix : prefixList) {
            model.beginInit();
            model.deleteEntryData(StaffCommonService.addPrefix(prefix, "entryentity"));
            model.endInit();
        }
    }

    /**
     * 活动页签
     * @param tabAp 页签控件
     * @param dimensionIds 维度
     */
    public static void setActiveTab(Tab tabAp, Set<Long> dimensionIds) {

        // The first match in the order 1010, 1020, 1050 wins. Extension dimensions are checked
        // only when none of these is present, and each matching one activates its tab in turn, so
        // the last match in getExtDim order stays active.
        if (dimensionIds.contains(1010L)) {
            tabAp.activeTab("tabpage_position");
        } else if (dimensionIds.contains(1020L)) {
            tabAp.activeTab("tabpage_job");
        } else if (dimensionIds.contains(1050L)) {
            tabAp.activeTab("tabpage_laborreltype");
        } else {
            StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();
            for (DynamicObject dimDyn : staffExtEntryHelper.getExtDim()) {
                if (dimensionIds.contains(dimDyn.getLong("id"))) {
                    tabAp.activeTab("tabpage_" + dimDyn.getString("staffdimension"));
                }
            }
        }
    }

    /**
     * 判断原编制周期对应的编制字段中是否存在非零值
     */
    public static boolean entryStaffCycleHasValue(long oldStaffCycleId, DynamicObjectCollection useOrgInfos) {

        // Null or empty input reports no value.
        if (CollectionUtils.isEmpty(useOrgInfos)) {
            return false;
        }
        StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();
        // 扩展维度前缀
        List<String> extPrefixList = staffExtEntryHelper.getExtDimPrefix();
        // 历史上选择的编制周期，判断对应字段中是否存在值
        if (oldStaffCycleId == STAFF_CYCLE_MONTH) {
            // The month field names for each prefix are computed once before the row loop; any old
            // cycle other than the month constant, including 0, goes to the year branch below.
            List<String> bMonthStaff = StaffCommonService.getMonthStaff("b", null);
            List<String> cMonthStaff = StaffCommonService.getMonthStaff("c", null);
            List<String> dMonthStaff = StaffCommonService.getMonthStaff("d", null);
            List<String> eMonthStaff = StaffCommonService.getMonthStaff("e", null);
            // 拓展维度
            Map<String, List<String>> extMonthStaffMap = new HashMap<>(8);
            for (String extPrefix : extPrefixList) {
                List<String> extMonthStaff = StaffCommonService.getMonthStaff(extPrefix, null);
                extMonthStaffMap.put(extPrefix, extMonthStaff);
            }

            // The scan stops at the first nonzero field in the main row, a child entry or an
            // extension entry.
            for (DynamicObject useOrgInfo : useOrgInfos) {
                // 业务单元月度编制
                for (String property : bMonthStaff) {
                    // A null field counts as no value, so getInt is reached only for non-null
                    // fields.
                    if (useOrgInfo.get(property) != null && useOrgInfo.getInt(property) != 0) {
                        return true;
                    }
                }
                // 岗位月度编制
                DynamicObjectCollection positionInfos = useOrgInfo.getDynamicObjectCollection(
                        "centryentity");
                boolean hasValue = monthStaffHasValue(positionInfos, cMonthStaff);
                if (hasValue) {
                    return true;
                }
                // 职务月度编制
                DynamicObjectCollection jobInfos = useOrgInfo.getDynamicObjectCollection(
                        "dentryentity");
                hasValue = monthStaffHasValue(jobInfos, dMonthStaff);
                if (hasValue) {
                    return true;
                }
                // 用工关系月度编制
                DynamicObjectCollection laborInfos = useOrgInfo.getDynamicObjectCollection(
                        "eentryentity");
                hasValue = monthStaffHasValue(laborInfos, eMonthStaff);
                if (hasValue) {
                    return true;
                }
                // 扩展维度

                for (Map.Entry<String, List<String>> entry : extMonthStaffMap.entrySet()) {
                    DynamicObjectCollection extInfos = useOrgInfo.getDynamicObjectCollection(
                            entry.getKey() + "entryentity");
                    boolean extHasValue = monthStaffHasValue(extInfos, entry.getValue());
                    if (extHasValue) {
                        return true;
                    }
                }
            }
        } else {
            // Year branch: only the single prefix + "yearstaff" field of each entry is checked.
            for (DynamicObject useOrgInfo : useOrgInfos) {
                Object bYearStaffObj = useOrgInfo.get("byearstaff");
                if (bYearStaffObj != null && (int) bYearStaffObj != 0) {
                    return true;
                }
                DynamicObjectCollection positionInfos = useOrgInfo.getDynamicObjectCollection(
                        "centryentity");
                if (positionInfos.stream().anyMatch(
                        dyn -> dyn.get("cyearstaff") != null && dyn.getInt("cyearstaff") != 0)) {
                    return true;
                }
                DynamicObjectCollection jobInfos = useOrgInfo.getDynamicObjectCollection(
                        "dentryentity");

                if (jobInfos.stream()
                        .anyMatch(dyn -> dyn.get("dyearstaff") != null && dyn.getInt(
                                "dyearstaff") != 0)) {
                    return true;
                }
                DynamicObjectCollection laborInfos = useOrgInfo.getDynamicObjectCollection(
                        "eentryentity");
                if (laborInfos.stream().anyMatch(
                        dyn -> dyn.get("eyearstaff") != null && dyn.getInt("eyearstaff") != 0)) {
                    return true;
                }
                // 拓展维度
                for (String extPrefix : extPrefixList) {
                    DynamicObjectCollection extInfos = useOrgInfo.getDynamicObjectCollection(
                            extPrefix + "entryentity");
                    if (extInfos.stream().anyMatch(
                            dyn -> dyn.get(extPrefix + "yearstaff") != null && dyn.getInt(
                                    extPrefix + "yearstaff") != 0)) {
                        return true;
                    }
                }

            }
        }

        return false;
    }

    /**
     * 月度字段是否含有值
     *
     * @param data       分录数据
     * @param monthStaff 月度编制字段名
     * @return 是否含有值
     */
    private static boolean monthStaffHasValue(DynamicObjectCollection data, List<String> monthStaff) {
        // An empty child collection has no values.
        if (CollectionUtils.isEmpty(data)) {
            return false;
        }
        for (DynamicObject dyn : data) {
            for (String property : monthStaff) {
                if (dyn.get(property) != null && dyn.getInt(property) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sums the staff count of each child dimension entry (c, d, e and each extension prefix) for
     * the given cycle and returns the largest sum. E.g. "c" rows with yearstaff 3 and null, "d"
     * rows with 5, an empty "e" entry give sums 3, 5, 0 and return 5. A cycle id that is neither
     * the year nor the month constant leaves the list empty, and get(0) throws
     * IndexOutOfBoundsException.
     */
    public static int getDimMaxValue(DynamicObject useOrgInfo, Long staffCycleId,String month) {
        Map<String, DynamicObjectCollection> colMap = new HashMap<>(8);
        // The main "b" fields are not part of this comparison.
        List<String> prefixList = new ArrayList<>(Arrays.asList("c", "d", "e"));
        StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();
        prefixList.addAll(staffExtEntryHelper.getExtDimPrefix());

        for (String extPrefix : prefixList) {
            colMap.put(extPrefix, useOrgInfo.getDynamicObjectCollection(extPrefix + "entryentity"));
        }
        List<Integer> countList = new ArrayList<>(10);
        // Year cycle: null yearstaff values are filtered out and the rest summed; an empty entry
        // contributes 0.
        if (STAFF_CYCLE_YEAR.equals(staffCycleId)) {
            for (Map.Entry<String, DynamicObjectCollection> entry : colMap.entrySet()) {
                int extCount = entry.getValue().stream().filter(ext -> Objects.nonNull(ext.get(entry.getKey() + "yearstaff")))
                        .mapToInt(ext -> ext.getInt(entry.getKey() + "yearstaff")).sum();
                countList.add(extCount);
            }
        } else if (STAFF_CYCLE_MONTH.equals(staffCycleId)) {
            // Month cycle: the field is the prefix plus the month argument, e.g. prefix "d" and
            // month "m3" read "dm3". The map only ever holds that one key; null values add 0, and
            // an empty entry yields 0.
            colMap.forEach((prefix, entryCol) -> {
                Map<String, Integer> monthCountMap = new HashMap<>(16);
                String monthKey = prefix + month;
                for (DynamicObject entryDyn : entryCol) {
                    Object monthStaffObject = entryDyn.get(monthKey);
                    if (Objects.nonNull(monthStaffObject)) {
                        monthCountMap.put(monthKey, monthCountMap.getOrDefault(monthKey, 0) + entryDyn.getInt(monthKey));
                    } else {
                        monthCountMap.put(monthKey, monthCountMap.getOrDefault(monthKey, 0));
                    }
                }
                countList.add(monthCountMap.getOrDefault(monthKey, 0));
            });
        }
        // A descending sort puts the largest sum at index 0.
        countList.sort((a, b) -> b - a);
        return countList.get(0);
    }
}
