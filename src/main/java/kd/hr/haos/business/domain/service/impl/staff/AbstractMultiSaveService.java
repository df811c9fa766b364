/*
 * Saves multi-dimension staff detail rows of the haos_muldimendetail entity for each use-org entry
 * of a staff record, with services linked into a chain so that one call also drives every linked
 * entity. Ids are first set per entry through setEntryId on this service and each following one.
 * Saving then gathers updated rows per entry index from the whole chain into StaffHisParamBO
 * objects and merges the chain's unchanged and org-version-only lists into this service's lists.
 * afterInvokeStaff gives each row a bo reused from stored rows with the same use-org and first
 * non-empty dimension key, or a newly generated id. A temporary path turns prefixed entry
 * collections into rows and deletes stored and history rows of staff that have none.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public abstract class AbstractMultiSaveService extends AbstractOrgStaffSaveService {

    private static final Log LOGGER = LogFactory.getLog(AbstractMultiSaveService.class);

    /**
     * Next service in a singly linked chain; beforeInvokeStaff and saveStaffInfo walk it until
     * null so every linked service handles the same staff entries, so the chain must end in null.
     */
    protected AbstractMultiSaveService nextMultiSaveService;
    protected Map<String, Long> boEntryIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * The parent entity is always haos_muldimendetail; entryName picks which entry this concrete
     * service handles.
     */
    public AbstractMultiSaveService(final DynamicObject[] staffDynArr, final String entryName) {
        super(staffDynArr, "haos_muldimendetail", entryName);
    }

    public void setNextMultiSaveService(AbstractMultiSaveService nextMultiSaveService) {
        this.nextMultiSaveService = nextMultiSaveService;
    }

    /**
     * 初始化维度数据
     *
     * @param staffIds 人员id
     */
    protected abstract void initDimensionInfoByStaffId(final List<Long> staffIds);

    /**
     * 按使用组织及维度键值复用数据库中已有的bo, 不存在时生成新的bo
     *
     * @param staffHisParamBOs
     */
    @Override
    protected void afterInvokeStaff(List<StaffHisParamBO> staffHisParamBOs) {

        // Keeps only params for this service's entity; with none, no bo is touched, and only the
        // rows of the first matching param are processed below.
        List<StaffHisParamBO> boList = staffHisParamBOs.stream().filter(bo -> HRStringUtils.equals(bo.getEntityName(), this.entityName))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(boList)) {
            return;
        }

        List<DynamicObject> curEntityDynList = boList.get(0).getDyns();
        Map<Long, Map<String, Long>> orgBoIdVsKeyFieldBoMap = getOrgBoIdVsKeyFieldBoMap();

        // 循环人员信息,获取不同实体的bo赋值
        long[] ids = ORM.create().genLongIds(entityName, curEntityDynList.size());
        // One new id is reserved per row up front and the counter takes the next one each time a
        // row needs a fresh bo, so it never runs past the array; with 3 rows of which 1 reuses a
        // stored bo, ids[0] and ids[1] are used and ids[2] stays unused.
        AtomicInteger idIndex = new AtomicInteger(0);
        List<String> multiKeyFieldList = StaffEntryTempHelperEnum.getMultiKeyFieldList();

        curEntityDynList.forEach(dyn -> {
            // 获取数据判断 人员信息是否和数据库中所有数据 的领导关系辅助维度，相同
            long orgBoId = dyn.getLong("useorg.boid");
            // A use-org with no stored rows has nothing to reuse, so the row gets a fresh id.
            Map<String, Long> keyFieldVsBoIdMap = orgBoIdVsKeyFieldBoMap.get(orgBoId);
            if (CollectionUtils.isEmpty(keyFieldVsBoIdMap)) {
                // 不存在, 说明, bo 需要进行 变化
                dyn.set("bo", ids[idIndex.getAndIncrement()]);
                return;
            }

            // 获取 对应的key 值
            long keyFieldId = 0L;
            String keyField = "";
            // 按照取值优先级进行取值
            for (String multiKeyField : multiKeyFieldList) {
                if (Objects.nonNull(dyn.getDynamicObject(multiKeyField))
                        || dyn.getLong(multiKeyField + "_id") != 0) {
                    keyFieldId = dyn.getLong(multiKeyField + "_id");
                    keyField = String.valueOf(dyn.getLong(multiKeyField + "_id"))
                            + StaffEntryTempHelperEnum.getPrefixByFieldKey(multiKeyField);
                    break;
                }
            }
            // When no dimension field is set the key stays "", which matches a stored row of the
            // same use-org whose dimensions were also all empty, so such rows share that bo; a
            // missing or zero bo falls back to a fresh id.
            Long bo = keyFieldVsBoIdMap.get(keyField);
            if (Objects.isNull(bo) || bo == 0L) {
                // 如果不存在, 或bo 为空 设置bo
                dyn.set("bo", ids[idIndex.getAndIncrement()]);
            } else {
                dyn.set("bo", bo);
            }
        });
    }

    /**
     * 查询使用组织下已有数据, 按使用组织bo分组, 维度键值对应bo
     *
     * @return
     */
    private Map<Long, Map<String, Long>> getOrgBoIdVsKeyFieldBoMap() {
        HRBaseServiceHelper multiHelper = new HRBaseServiceHelper(entityName);
        QFilter useOrgBoIdFilter = new QFilter("useorg.boid", "in", useOrgBoIdList);
        // Loads every stored row whose use-org bo is in useOrgBoIdList, selecting the fixed fields
        // plus the staff dimension fields that exist on the entity.
        DynamicObject[] multiDyns = multiHelper.queryOriginalArray(getSelectFields(), new QFilter[]{useOrgBoIdFilter});

        List<String> multiKeyFieldList = StaffEntryTempHelperEnum.getMultiKeyFieldList();
        // 维度优先级顺序, 采取遇到 第一个判断为 true时, 就采取第一个键.
        Map<Long, Map<String, Long>> orgBoIdVsKeyFieldBoMap = Arrays.stream(multiDyns)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("useorg.boid"),
                        Collectors.toMap(dyn -> {
                            // Builds the key from the first dimension field with a non-zero value
                            // in priority order, or "" when all are empty; when two stored rows of
                            // one use-org give the same key, the first row's bo is kept.
                            for (String multiKey : multiKeyFieldList) {
                                if (!isEmptyOfLong(dyn.getLong(multiKey))) {
                                    return String.valueOf(dyn.getLong(multiKey))
                                            + StaffEntryTempHelperEnum.getPrefixByFieldKey(multiKey);
                                }
                            }
                            return "";
                        }, dyn -> dyn.getLong("bo"), (v1, v2) -> v1)));
        LOGGER.info("afterInvokeStaff orgBoIdVsKeyFieldBoMap : {} ", orgBoIdVsKeyFieldBoMap.toString());
        return orgBoIdVsKeyFieldBoMap;
    }

    /**
     * 判断 long类型是否为 null 或者 0,  是的话返回true ，否的话, fasle
     *
     * @param value
     * @return
     */
    private boolean isEmptyOfLong(Long value) {
        // Treats null and 0 alike as empty.
        if (value == null || value == 0) {
            return true;
        }
        return false;
    }

    /**
     * 设置主键id
     *
     * @param useOrgEntry
     */
    protected abstract void setEntryId(Long staffId, DynamicObject useOrgEntry);

    /**
     * Each staff's use-org entries get their entry ids set by this service and then by every
     * service further down the chain, in chain order.
     */
    @Override
    protected void beforeInvokeStaff(final DynamicObject[] staffDynArr) {
        // 创建人员id对应人员entry对应的entryId
        for (DynamicObject staffDyn : staffDynArr) {
            long staffId = staffDyn.getLong("id");
            DynamicObjectCollection useOrgEntryCol = staffDyn.getDynamicObjectCollection("bentryentity");
            for (DynamicObject useOrgEntry : useOrgEntryCol) {
                setEntryId(staffId, useOrgEntry);
                AbstractMultiSaveService curNextMultiSaveService = nextMultiSaveService;
                while (curNextMultiSaveService != null) {
                    curNextMultiSaveService.setEntryId(staffId, useOrgEntry);
                    curNextMultiSaveService = curNextMultiSaveService.nextMultiSaveService;
                }
            }
        }
    }

    @Override
    protected void saveStaffInfo(final DynamicObject[] staffDynArr, final List<StaffHisParamBO> staffHisParamBOs) {
        for (DynamicObject staffDyn : staffDynArr) {
            DynamicObjectCollection useOrgInfos = staffDyn.getDynamicObjectCollection("bentryentity");
            long staffId = staffDyn.getLong("id");

            // Rows are collected per entry index i across the whole chain, so one staff's list
            // holds this entity's rows and those of all linked services.
            int size = useOrgInfos.size();
            List<DynamicObject> dimensionHisInfoList = Lists.newArrayListWithExpectedSize(size);
            for (int i = 0; i < size; i++) {
                dimensionHisInfoList.addAll(updateEntryEntityValue(staffDyn, i));
                AbstractMultiSaveService curNextMultiSaveService = nextMultiSaveService;
                while (curNextMultiSaveService != null) {
                    dimensionHisInfoList.addAll(curNextMultiSaveService.updateEntryEntityValue(staffDyn, i));
                    // The linked services' unchanged and org-version-only lists are merged into
                    // this service's lists, so the params added below carry the chain's combined
                    // results.
                    getNoChangeIdList().addAll(curNextMultiSaveService.getNoChangeIdList());
                    getOnlyOrgVersionChangeList().addAll(curNextMultiSaveService.getOnlyOrgVersionChangeList());
                    curNextMultiSaveService = curNextMultiSaveService.nextMultiSaveService;
                }
            }

            // 设置人员维度信息
            if (CollectionUtils.isEmpty(dimensionHisInfoList)) {
                // 没有新数据需要保存(没有有效的变动行),则将人员id暂存, 用于后续删除.
                staffHisParamBOs.add(new StaffHisParamBO(entityName, Lists.newArrayListWithExpectedSize(1), noChangeIdList, onlyOrgVersionChangeList, staffId));
            } else {
                // Exactly one param is added per staff either way; an empty row list still carries
                // the staff id, the shared noChangeIdList and onlyOrgVersionChangeList.
                staffHisParamBOs.add(new StaffHisParamBO(entityName, dimensionHisInfoList, noChangeIdList, onlyOrgVersionChangeList, staffId));
            }
        }
    }

    @Override
    protected void setSpecialField(final Map<String, Object> param) {
        // The param map must hold newDyn, useOrgInfo and dynamicObject; a missing key gives null
        // and the set calls below would throw.
        DynamicObject newDyn = (DynamicObject) param.get("newDyn");
        DynamicObject useOrgInfo = (DynamicObject) param.get("useOrgInfo");
        DynamicObject dynamicObject = (DynamicObject) param.get("dynamicObject");

        // 设置 多维度特殊字段: 人员,业务单元,责任团队
        newDyn.set("staff", dynamicObject);
        // useorg and orgteam both take the entry's buseorg value, so the two always point to the
        // same org.
        newDyn.set("useorg", useOrgInfo.getDynamicObject("buseorg"));
        newDyn.set("orgteam", useOrgInfo.getDynamicObject("buseorg"));
    }

    /**
     * 人员父实体保存多维度临时字段
     *
     * @param staffDynArr
     */
    @Override
    protected void saveTempStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
        // Rows of all staff are pooled into one list, while staff ids without rows are gathered
        // for deletion.
        List<DynamicObject> dimensionHisInfoList = Lists.newArrayListWithExpectedSize(16);
        List<Long> toDeleteStaffIdList = Lists.newArrayListWithExpectedSize(16);

        List<String> multiPrefixList = StaffEntryTempHelperEnum.getMultiPrefixList();

        for (DynamicObject staffDyn : staffDynArr) {
            long id = staffDyn.getLong("id");
            List<DynamicObject> staffDimensionHisInfoList = new ArrayList<>();
            DynamicObjectCollection useOrgInfos = staffDyn.getDynamicObjectCollection("bentryentity");
            // A staff with no use-org entries yields no rows, and its id is also added again below
            // once its row list proves empty.
            if (CollectionUtils.isEmpty(useOrgInfos)) {
                // 没有新数据需要保存(没有有效的变动行),则将人员id暂存, 用于后续删除.
                toDeleteStaffIdList.add(staffDyn.getLong("id"));
            }

            // 设置人员维度信息
            for (DynamicObject useOrgInfo : useOrgInfos) {
                // 去掉前缀
                for (String prefix : multiPrefixList) {
                    // Each prefix names its own entry collection on the use-org entry;
                    // removePrefix turns it into rows of this entity, which then get staff,
                    // use-org and org team set from the parent.
                    DynamicObjectCollection multiCol = useOrgInfo.getDynamicObjectCollection(prefix + "entryentity");
                    DynamicObjectCollection newMultiCol = StaffCommonService.removePrefix(multiCol, entityName);

                    newMultiCol.forEach(dyn -> {
                        dyn.set("staff", staffDyn);
                        dyn.set("useorg", useOrgInfo.get("buseorg"));
                        dyn.set("orgteam", useOrgInfo.get("buseorg"));
                    });
                    staffDimensionHisInfoList.addAll(newMultiCol);
                }
            }
            // Any staff without a single row, whatever the number of its entries, has its stored
            // rows deleted below.
            if (CollectionUtils.isEmpty(staffDimensionHisInfoList)) {
                // 没有新数据需要保存,则将人员id暂存, 用于后续删除.
                toDeleteStaffIdList.add(id);
            } else {
                dimensionHisInfoList.addAll(staffDimensionHisInfoList);
            }
        }
        if (!CollectionUtils.isEmpty(dimensionHisInfoList)) {
            // Unlike saveStaffInfo, one combined param without staff id or change lists is added
            // for all staff.
            staffHisParamBOs.add(new StaffHisParamBO(entityName, dimensionHisInfoList));
        }

        // 删除暂存的不需要保存的数据,同时需删除其历史库中的数据
        if (!CollectionUtils.isEmpty(toDeleteStaffIdList)) {
            QFilter staffIdFilter = new QFilter("staff", "in", toDeleteStaffIdList);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_muldimendetail");
            // The vid values must be read before the detail rows are deleted, since afterwards
            // they could no longer be found to clear the matching history rows.
            DynamicObject[] curDynArr = helper.query("vid", new QFilter[]{staffIdFilter});
            List<Long> vidList = Arrays.stream(curDynArr).map(dyn -> dyn.getLong("vid.id")).collect(Collectors.toList());
            helper.deleteByFilter(new QFilter[]{staffIdFilter});

            // 删除vidList对应的历史数据
            HRBaseServiceHelper hisHelper = new HRBaseServiceHelper("haos_muldimendetailhis");
            // History rows are matched by their own id against the vid values read above.
            QFilter vidFilter = new QFilter("id", "in", vidList);
            hisHelper.deleteByFilter(new QFilter[]{vidFilter});
        }
    }

    /**
     * 获取需要查询的字段
     *
     * @return
     */
    private String getSelectFields() {
        // The dimension part starts with a comma when not empty, so with dimension fields d1 and
        // d2 on the entity the result is "id, useorg.boid, bo, dutyworkrole, job,
        // laborreltype,d1,d2", and with none only the fixed fields are kept.
        String defaultFields = "id, useorg.boid, bo, dutyworkrole, job, laborreltype";
        return defaultFields + listStaffDimensionInfo();
    }

    /**
     * 查询所有人员维度, 拼接多维度实体中存在的维度字段
     *
     * @return
     */
    private String listStaffDimensionInfo() {
        // Only dimensions that are also properties of haos_muldimendetail are kept, so if the
        // repository lists d1 and d2 but the entity has only d2, the result is ",d2"; set order is
        // not fixed, so field order may vary.
        DynamicObject[] dynamicObjects = StaffDimensionRepository.getInstance().listAllDimension();
        Set<String> staffimension = Arrays.stream(dynamicObjects)
                .map(temp -> temp.getString("staffdimension"))
                .collect(Collectors.toSet());

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_muldimendetail");
        DynamicObject mulitStaffdimension = hrBaseServiceHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = mulitStaffdimension.getDataEntityType().getProperties();

        Set<String> propertyName = properties.stream()
                .map(temp -> temp.getName())
                .collect(Collectors.toSet());
        HashSet<String> needAppendInSqlStrs = Sets.intersection(staffimension, propertyName).copyInto(new HashSet<>(16));
        String join = String.join(",", needAppendInSqlStrs);
        // With no shared field the empty string is returned without a leading comma.
        if (HRStringUtils.isEmpty(join)) {
            return join;
        }
        return "," + join;

    }

}
