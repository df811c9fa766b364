/*
 * Creates and maintains a custom structure type together with the records and generated pages
 * behind it. saveNew builds a team type, an OT classify and a number prefix under one shared id.
 * It then saves the struct projects listed in the entry rows, creates a root org team for each
 * enabled project, clones a set of template forms under a new letter prefix, writes struct project
 * configs for those forms and publishes an app menu. saveUpdate later syncs a changed number,
 * added, edited and removed rows, org team enablement and the menu. The prefix, lower-cased after
 * an underscore, ties the forms, configs and cleanup together, and several steps run in their own
 * new transactions so that a failure rolls back only that step.
 */
package kd.hr.haos.business.meta;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.service.orgteam.ICustomOrgTeamService;
import kd.hr.haos.business.meta.util.AppMenuInfo;
import kd.hr.haos.business.meta.util.GenMetaDataHelper;
import kd.hr.haos.business.meta.util.StructTypeIETempHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.business.util.StructTypeHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class StructClassHelper {
    
    private static final Log LOG = LogFactory.getLog(StructClassHelper.class);
    
    /**
     * Each helper reads and writes the one entity named by its string and is shared by all static
     * methods of the class.
     */
    private static final HRBaseServiceHelper ORG_TYPE = new HRBaseServiceHelper("hbss_orgtype");
    
    private static final HRBaseServiceHelper TEAM_TYPE = new HRBaseServiceHelper("hbss_teamtype");

    private static final HRBaseServiceHelper OT_CLASS = new HRBaseServiceHelper("haos_otclassify");
    
    private static final HRBaseServiceHelper OT_CUSTOM_STRUCT = new HRBaseServiceHelper("haos_customotstruct");
    
    private static final HRBaseServiceHelper OT_CUSTOM_STRUCT_PROJECT = new HRBaseServiceHelper("haos_customstructproject");

    private static final HRBaseServiceHelper OT_CUSTOM = new HRBaseServiceHelper("haos_cusadminorgteam");
    
    private static final HRBaseServiceHelper OT_CUSTOM_SORT = new HRBaseServiceHelper("haos_customotsort");
    
    private static final HRBaseServiceHelper NUMBER_PREFIX = new HRBaseServiceHelper("hbss_numberprefix");
    
    private static final HRBaseServiceHelper STRUCT_TYPE = new HRBaseServiceHelper("haos_otherstructtype");
    
    private static final HRBaseServiceHelper STRUCT_PROJECT_CONFIG = new HRBaseServiceHelper("haos_structproconfig");

    private static final HRBaseServiceHelper BOS_ENTITY_OBJECT = new HRBaseServiceHelper("bos_entityobject");

    /**
     * Loaded once in the static block and reused as the org type of every number prefix, OT
     * classify and root org team built here; nothing in this class reloads it later.
     */
    private static DynamicObject FUNC_ORG_TYPE;
    
    static {
        // Runs when the class is first initialized, so this lookup happens once and not on every
        // save.
        FUNC_ORG_TYPE = ORG_TYPE.loadDynamicObject(new QFilter("id","=",1010L));
    }
    
    public static HRBaseServiceHelper getStructTypeServiceHelper() {return STRUCT_TYPE;}
    
    public static HRBaseServiceHelper getOtCustomStructProjectServiceHelper() {return OT_CUSTOM_STRUCT_PROJECT;}
    
    /**
     * Creates everything a new structure type needs, all keyed by one generated id. The team type,
     * OT classify and number prefix records each take this same id, and cleanup later relies on
     * that. The steps run in this order: team type with its prefix, struct projects, classify,
     * root org teams, generated forms, struct config, the menu, and finally the import/export
     * template.
     */
    public static void saveNew(DynamicObject dynamicObject){
        LOG.info("begin struct type save new");
        IdCreator idCreator = new IdCreator();
        // This one id keys the struct type and its team type, classify and prefix records; row
        // projects and org teams take further ids from the same creator.
        long thisId = idCreator.getId();
        boolean structTypeEnabled = dynamicObject.getBoolean("enable");
        LOG.info("structTypeEnabled : {}", structTypeEnabled);
        // Written back onto the caller's object so that menu building, which uses it as the root
        // menu id, and template creation read the same id.
        dynamicObject.set("id", thisId);
        String structTypeNumber = dynamicObject.getString("number");

        LOG.info("newTeamType");
        // teamType and otClass are only built in memory here; teamType is saved together with the
        // prefix below, and otClass after the struct projects.
        DynamicObject teamType = newTeamType(dynamicObject, thisId, structTypeNumber);
        LOG.info("newOtClass");
        DynamicObject otClass = newOtClass(dynamicObject, thisId, structTypeNumber, teamType);
        // The outer lock covers both choosing the prefix and saving it. getNextNumberPrefix
        // releases its own lock on return, so without this one two concurrent saves could both see
        // the same free prefix before either is stored.
        DLock prefixSaveLock = DLock.create("create_number_prefix_save");
        prefixSaveLock.lock();
        String nextNumberPrefix;
        try {
            nextNumberPrefix = getNextNumberPrefix();
            LOG.info("getNextNumberPrefix : {}", nextNumberPrefix);
            DynamicObject numberPrefix = newNumberPrefix(dynamicObject, thisId, structTypeNumber, teamType, nextNumberPrefix);
            saveTeamTypeAndNumberPrefix(teamType, numberPrefix);
        } finally {
            prefixSaveLock.unlock();
        }

        // Each entry row describes one struct project; fields such as struct_number and
        // struct_name are copied into a new haos_customstructproject record.
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        List<DynamicObject> structProjectDynamicObjectList = new ArrayList<>(entryEntity.size());
        // indexToStructId links each row index to its new project id so that the project can be
        // put back on that row below.
        Map<Integer, Long> indexToStructId = new HashMap<>(entryEntity.size());
        Map<Long, Integer> structIdToIndex = new HashMap<>(entryEntity.size());
        //1.newStructProject 并 set到 value 下
        for (int index = 0; index < entryEntity.size(); index++) {
            long structId = idCreator.getId();
            newStructProject(entryEntity, structProjectDynamicObjectList, indexToStructId, structIdToIndex, index, structId
                    , otClass);
        }
        // Collectors.toMap throws IllegalStateException if two projects carry the same id.
        Map<Long, DynamicObject> idToStructDyMap = structProjectDynamicObjectList.stream()
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        // Re-links each row to its project by index, e.g. row 0 gets the project whose id
        // indexToStructId holds for 0.
        for (int index = 0; index < entryEntity.size(); index++) {
            entryEntity.get(index).set("structproject",idToStructDyMap.get(indexToStructId.get(index)));
        }
        // Projects and the classify are saved before createOrgTeam, which looks up each project's
        // root org team by project id and links new org teams to both.
        OT_CUSTOM_STRUCT_PROJECT.save(structProjectDynamicObjectList.toArray(new DynamicObject[0]));
        OT_CLASS.save(new DynamicObject[]{otClass});
        createOrgTeam(dynamicObject, teamType, otClass);
        //3.创建 界面
        boolean createMetaResult = createMetaData(nextNumberPrefix, dynamicObject);
        if (!createMetaResult) {
            deleteDataIfNeed(thisId);
            throw new KDBizException("save meta error");
        }

        //4.保存 配置
        saveStructConfig(teamType, otClass, nextNumberPrefix);

        //5.发布 菜单
        boolean publishMenuResult = publishMenu(dynamicObject, structProjectDynamicObjectList);
        if (!publishMenuResult) {
            deleteDataIfNeed(thisId);
            deleteMetaData(nextNumberPrefix);
            throw new KDBizException("publish menu error");
        }

        //6.添加 模板
        try (TXHandle required = TX.requiresNew()){
            try {
                StructTypeIETempHelper.addTemplate(dynamicObject);
            } catch (Throwable e) {
                required.markRollback();
                LOG.error("addTemplate error", e);
            }
        }
        LOG.info("end struct type save new");
    }

    private static void saveStructConfig(DynamicObject teamType, DynamicObject otClass, String nextNumberPrefix) {
        // Expects at least one app numbered homs; the first one returned becomes the bizapp of
        // every config, and an empty result makes appObject[0] throw.
        DynamicObject[] appObject = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number",
                new QFilter[] {new QFilter("number", "=", "homs")});
        // 依次为每个维护单据生成结构项配置值
        AtomicInteger integer = new AtomicInteger(0);
        DynamicObject[] structProjectConfigs = new DynamicObject[StructTypeConstant.META_PROPER_KEY.size()];
        // Allocates one id per META_PROPER_KEY entry in a single call; e.g. three pages give
        // ids[0] to ids[2] and configs in slots 0 to 2, in map iteration order.
        long[] ids = ORM.create().genLongIds("haos_structproconfig", StructTypeConstant.META_PROPER_KEY.size());
        StructTypeConstant.META_PROPER_KEY.forEach((page, propKey) -> {
            // Finds the entity object of the generated form, whose id is the page number, an
            // underscore and the lower-cased prefix; e.g. prefix AAC on page haos_cusadminorgteam
            // gives haos_cusadminorgteam_aac.
            DynamicObject bosObject = BOS_ENTITY_OBJECT
                    .queryOne(new QFilter[] {
                        new QFilter("id", "=", page + "_" + nextNumberPrefix.toLowerCase(Locale.ROOT))});
            DynamicObject structProjectConfig = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_structproconfig"));
            // id,单据,应用,入库状态,是否预置数据
            structProjectConfig.set("id", ids[integer.get()]);
            // 单据标识：生成的单据对应的bos_entityobject
            structProjectConfig.set("entitytype", bosObject);
            // 应用标识
            structProjectConfig.set("bizapp", appObject[0]);
            // 数据状态
            structProjectConfig.set("initstatus", "2");
            // 是否预置数据
            structProjectConfig.set("issyspreset", "1");
            // 结构项配置值 分录
            DynamicObjectCollection entryentity = structProjectConfig.getDynamicObjectCollection("entryentity");
            // 【组织团队类型】字段
            DynamicObject entry = entryentity.addNew();
            entry.set("teamtype", teamType);
            
            // 运营体维度多选基础资料
            DynamicObjectCollection entireProcessCollection = new DynamicObjectCollection();
            // otclassify holds a multi-select collection; each element is created with that
            // collection's item type and refers to the classify through fbasedataid.
            DynamicObject dy = new DynamicObject(entry.getDynamicObjectCollection("otclassify").getDynamicObjectType());
            dy.set("fbasedataid", otClass.getLong("id"));
            entireProcessCollection.add(dy);
            entry.set("otclassify", entireProcessCollection);
            // 关联运营体维度的字段标识
            entry.set("propkey", propKey);
            entry.set("columnname", propKey);
            entry.set("entryissyspreset", "1");
            // 自定义组织团队单据额外添加上级字段的配置行
            if ("haos_cusadminorgteam".equals(page)) {
                entry = entryentity.addNew();
                entry.set("teamtype", teamType);

                entireProcessCollection = new DynamicObjectCollection();
                dy = new DynamicObject(entry.getDynamicObjectCollection("otclassify").getDynamicObjectType());
                dy.set("fbasedataid", otClass.getLong("id"));
                entireProcessCollection.add(dy);
                entry.set("otclassify", entireProcessCollection);
                entry.set("propkey", "parent");
                entry.set("columnname", "parent");
                entry.set("entryissyspreset", "1");
            }
            // getAndIncrement stores into the slot whose id was read above, then moves the counter
            // on to the next entry.
            structProjectConfigs[integer.getAndIncrement()] = structProjectConfig;
        });
        
        // All configs are saved in one call after every page has been processed.
        STRUCT_PROJECT_CONFIG.save(structProjectConfigs);
    }

    private static boolean publishMenu(DynamicObject dynamicObject, List<DynamicObject> structProjectList) {
        boolean publishMenuResult = true;
        // The menu is published in its own transaction; any Throwable rolls it back and is
        // reported as false rather than thrown, and each caller decides whether to clean up.
        try (TXHandle required = TX.requiresNew()){
            try {
                AppMenuInfo appMenuInfo = transferCusStructToAppMenuInfo(dynamicObject, structProjectList);
                publishMenu(appMenuInfo);
            } catch (Throwable e) {
                required.markRollback();
                publishMenuResult = false;
                LOG.error("publishMenu error", e);
            }
        }
        return publishMenuResult;
    }

    private static AppMenuInfo transferCusStructToAppMenuInfo(DynamicObject structType, List<DynamicObject> structProjectList) {
        // The root menu takes the struct type id as its own id, the same value saveUpdate passes
        // when it republishes.
        AppMenuInfo appMenuInfo = new AppMenuInfo();
        appMenuInfo.setId(String.valueOf(structType.get("id")));
        appMenuInfo.setMenuName(structType.getLocaleString("name"));
        // The parent node id is fixed, so every struct type menu is placed under the same node.
        appMenuInfo.setParentNodeId("1802202898084539392");
        appMenuInfo.setDescription("");
        appMenuInfo.setSeq(0);
        appMenuInfo.setVectorValue("");
        appMenuInfo.setShortCutEntrance("");
        appMenuInfo.setPermissionId("");
        appMenuInfo.setCaption("");
        appMenuInfo.setParameterType("ListShowParameter");
        appMenuInfo.setOpenType("MainNewTabPage");
        boolean showSecondaryMenu = false;
        // With no projects, the root menu gets no children and keeps its default visibility.
        if (!CollectionUtils.isEmpty(structProjectList)) {
            List<AppMenuInfo> childMenus = Lists.newArrayListWithExpectedSize(structProjectList.size());
            for (DynamicObject item : structProjectList) {
                AppMenuInfo projectMenu = new AppMenuInfo();
                projectMenu.setId(String.valueOf(item.get("id")));
                projectMenu.setMenuName(item.getLocaleString("name"));
                projectMenu.setFormId("haos_structprojecttab");
                projectMenu.setFormNumber("haos_structprojecttab");
                projectMenu.setParentNodeId(String.valueOf(structType.get("id")));
                projectMenu.setParameterType("FormShowParameter");
                projectMenu.setOpenType("MainNewTabPage");
                // Each child opens haos_structprojecttab with a JSON parameter carrying the
                // project id, e.g. structProjectId mapped to "123" for project 123.
                Map<String, String> param = new HashMap<>();
                param.put("structProjectId", String.valueOf(item.get("id")));
                projectMenu.setParameter(SerializationUtils.toJsonString(param));
                projectMenu.setCaption(item.getString("name"));
                // An enabled project makes the root menu visible; a disabled one is still listed,
                // but hidden and flagged for deletion.
                if (item.getBoolean("enable")) {
                    showSecondaryMenu = true;
                } else {
                    projectMenu.setVisible("false");
                    projectMenu.setDelete(true);
                }
                childMenus.add(projectMenu);
            }
            // If no child is enabled, the whole struct type menu is hidden.
            if (!showSecondaryMenu) {
                appMenuInfo.setVisible("false");
            }
            appMenuInfo.setChildren(childMenus);
        }
        return appMenuInfo;
    }

    /**
     * Deletes each generated form by its number (page + "_" + lower-case prefix, as created).
     */
    private static void deleteMetaData(String nextNumberPrefix) {
        try (TXHandle required = TX.requiresNew()){
            try {
                MetaDataUtil metaDataUtil = new MetaDataUtil();
                // 依次删除生成的界面
                for (String pageNumber : StructTypeConstant.BASE_META_PAGE) {
                    // Looks up each form id by its generated number; the page list is the same one
                    // createMetaData iterates over.
                    String metaId = MetadataDao.getIdByNumber(pageNumber + "_" + nextNumberPrefix.toLowerCase(Locale.ROOT), MetaCategory.Form);
                    Map<String, Object> map = metaDataUtil.delFormMetadata(metaId);
                    LOG.info("metaDataUtil.delFormMetadata(metaId) : {}", map);
                }
            } catch (Throwable e) {
                // Any failure rolls back every deletion in this transaction and is rethrown to the
                // caller.
                required.markRollback();
                throw e;
            }
        }
    }

    private static void deleteDataIfNeed(long thisId) {
        try (TXHandle required = TX.requiresNew()){
            try {
                // Team type and number prefix share the struct type id, so a single id filter
                // matches each of them.
                TEAM_TYPE.deleteByFilter(new QFilter[] {new QFilter("id", "=", thisId)});
                NUMBER_PREFIX.deleteByFilter(new QFilter[] {new QFilter("id", "=", thisId)});
            } catch (Throwable e) {
                // Rolls back both deletes together and rethrows.
                required.markRollback();
                throw e;
            }
        }
    }

    public static boolean createMetaData(String nextNumberPrefix, DynamicObject dynamicObject) {
        boolean createMetaResult = true;
        // All pages are generated in one new transaction, so a failure on any page rolls back
        // those already created and the method returns false.
        try (TXHandle required = TX.requiresNew()){
            try {
                // 依次生成界面并保存
                for (String pageNumber : StructTypeConstant.BASE_META_PAGE) {
                    // Reads the runtime metadata of the template form with this page number; its
                    // model type is reused for the copy.
                    AbstractMetadata metadata = MetadataDao.readRuntimeMeta(
                            MetadataDao.getIdByNumber(pageNumber, MetaCategory.Form), MetaCategory.Form);
                    // The copy keeps the template's localized name unless META_TO_NEW_NAME gives a
                    // suffix, e.g. struct type Sales with suffix Team becomes Sales-Team.
                    String metaName = null;
                    if (metadata instanceof FormMetadata) {
                        metaName = ((FormMetadata) metadata).getName().getLocaleValue();
                    }
                    // 修改名称
                    String namePrefix = StructTypeConstant.META_TO_NEW_NAME.get(pageNumber);
                    if (namePrefix != null) {
                        metaName = dynamicObject.getString("name") + "-" + namePrefix;
                    }
                    // The new form number is the page number, an underscore and the lower-cased
                    // prefix, and its parent comes from META_PARENT for that page; the three fixed
                    // strings are passed through unchanged.
                    GenMetaDataHelper.createMetaAndSave(pageNumber + "_" + nextNumberPrefix.toLowerCase(Locale.ROOT), metaName, metadata.getModelType(),
                            StructTypeConstant.META_PARENT.get(pageNumber), "3NBTWBH6BBSU", "W11R1282DJK",
                            "217WYC/L9U7E");
                }
            } catch (Throwable e) {
                required.markRollback();
                createMetaResult = false;
                LOG.error("createMetaData error", e);
            }
        }
        return createMetaResult;
    }

    public static boolean changeMetaName(final String nextNumberPrefix, final String structTypeName) {
        boolean createMetaResult = true;
        // Renames the generated forms in one new transaction; if any rename fails, all of them
        // roll back and the method returns false.
        try (TXHandle required = TX.requiresNew()){
            try {
                // 依次修改页面名称
                for (String pageNumber : StructTypeConstant.BASE_META_PAGE) {
                    // 结构处理不需要修改名称
                    if ("haos_customstructproject".equals(pageNumber)) {
                        continue;
                    }
                    String namePrefix = StructTypeConstant.META_TO_NEW_NAME.get(pageNumber);
                    // Pages without a suffix entry are left as they are, in line with
                    // createMetaData, which keeps the template name for them.
                    if (null != namePrefix) {
                        final String pageNum = pageNumber + "_" + nextNumberPrefix.toLowerCase(Locale.ROOT);
                        final String metaName = structTypeName + "-" + namePrefix;
                        GenMetaDataHelper.editMetadata(pageNum, metaName, "217WYC/L9U7E");
                    }
                }
            } catch (Throwable e) {
                required.markRollback();
                createMetaResult = false;
                LOG.error("changeMetaName error", e);
            }
        }
        return createMetaResult;
    }

    private static void saveTeamTypeAndNumberPrefix(DynamicObject teamType, DynamicObject numberPrefix) {
        // Both records are saved in one new transaction, so they are stored together or not at
        // all; a failure is rethrown after rollback, and saveNew's finally block still releases
        // the lock.
        try (TXHandle required = TX.requiresNew()){
            try {
                TEAM_TYPE.saveOne(teamType);
                NUMBER_PREFIX.saveOne(numberPrefix);
            } catch (Throwable e) {
                required.markRollback();
                throw e;
            }
        }
    }

    private static void newStructProject(DynamicObjectCollection entryEntity,
                                         List<DynamicObject> structProjectDynamicObjectList,
                                         Map<Integer, Long> indexToStructId,
                                         Map<Long, Integer> structIdToIndex,
                                         int index,
                                         long structId,
                                         DynamicObject otClass) {
        // Builds a project from the row at index; struct_enable read as the string true gives
        // enable 1, and any other value gives 10.
        DynamicObject structDynamicObject = OT_CUSTOM_STRUCT_PROJECT.generateEmptyDynamicObject();
        structDynamicObject.set("id", structId);
        structDynamicObject.set("org", entryEntity.get(index).get("struct_org"));
        structDynamicObject.set("number", entryEntity.get(index).getString("struct_number"));
        structDynamicObject.set("name", entryEntity.get(index).get("struct_name"));
        String status = "true".equals(entryEntity.get(index).getString("struct_enable")) ? "1" : "10";
        structDynamicObject.set("enable", status);
        structDynamicObject.set("effdt", entryEntity.get(index).getDate("struct_effectdate"));
        structDynamicObject.set("status", "C");
        structDynamicObject.set("roottype", "1");
        structDynamicObject.set("iscustomorg", "1");
        structDynamicObject.set("otclassify", otClass);
        // The project's index is the row's seq value, while saveUpdate uses the zero-based row
        // position for rows added later.
        structDynamicObject.set("index", entryEntity.get(index).getInt("seq"));
        structDynamicObject.set("description", entryEntity.get(index).get("struct_description"));
        indexToStructId.put(index, structId);
        // Only enabled rows are entered in structIdToIndex.
        if (entryEntity.get(index).getBoolean("struct_enable")) {
            structIdToIndex.put(structId, index);
        }
        structProjectDynamicObjectList.add(structDynamicObject);
        // The row is linked to its new project at once, which createOrgTeam relies on when it
        // reads structproject from each row.
        entryEntity.get(index).set("structproject", structDynamicObject);
    }

    /**
     * 保存的时候调用
     * @param dynamicObject 结构类型
     * @param thisId 结构类型id
     * @param structTypeNumber 结构类型number
     * @param teamType 组织team类型
     * @param nextNumberPrefix 分配的编码前缀
     * @return 保存组织team前缀实体
     */
    private static DynamicObject newNumberPrefix(DynamicObject dynamicObject, long thisId, String structTypeNumber,
                                                 DynamicObject teamType, String nextNumberPrefix) {
        DynamicObject numberPrefix = NUMBER_PREFIX.generateEmptyDynamicObject();
        // Shares thisId with the team type and classify, so saveUpdate and
        // getPrefixNumberByStructTypeId can find the prefix by struct type id.
        numberPrefix.set("id", thisId);
        numberPrefix.set("number", structTypeNumber);
        numberPrefix.set("name", dynamicObject.get("name"));
        numberPrefix.set("type", "ORGTEAM");
        numberPrefix.set("teamtype",teamType);
        numberPrefix.set("orgtype", FUNC_ORG_TYPE);
        numberPrefix.set("enable", "1");
        numberPrefix.set("numberprefix", nextNumberPrefix);
        return numberPrefix;
    }

    /**
     * 保存的时候调用
     * @param dynamicObject 结构类型
     * @param thisId 结构类型id
     * @param structTypeNumber 结构类型number
     * @param teamType 组织team类型
     * @return 保存运营体维度实体
     */
    private static DynamicObject newOtClass(DynamicObject dynamicObject, long thisId, String structTypeNumber, DynamicObject teamType) {
        DynamicObject otClass = OT_CLASS.generateEmptyDynamicObject();
        // Same id as the struct type, which saveUpdate reuses as otclassify_id for rows added
        // later.
        otClass.set("id", thisId);
        otClass.set("number", structTypeNumber);
        otClass.set("name", dynamicObject.get("name"));
        otClass.set("status", "C");
        otClass.set("teamtype",teamType);
        otClass.set("orgtype", FUNC_ORG_TYPE);
        otClass.set("enable", "1");
        return otClass;
    }

    /**
     * 保存的时候调用
     * @param dynamicObject 结构类型
     * @param thisId 结构类型id
     * @param structTypeNumber 结构类型number
     * @return 保存组织team类型实体
     */
    private static DynamicObject newTeamType(DynamicObject dynamicObject, long thisId, String structTypeNumber) {
        DynamicObject teamType = TEAM_TYPE.generateEmptyDynamicObject();
        // Same id as the struct type, so deleteDataIfNeed and saveUpdate can find it by that id.
        teamType.set("id", thisId);
        teamType.set("number", structTypeNumber);
        teamType.set("name", dynamicObject.get("name"));
        teamType.set("enable", "1");
        teamType.set("status", "C");
        teamType.set("iscustom", "1");
        return teamType;
    }

    public static void publishMenu(AppMenuInfo appMenuInfo) {
        final String appId = "217WYC/L9U7E";
        final String currentIsv = GenMetaDataHelper.getCurrentIsv();
        // A blank current ISV stops publishing before any query or write.
        if (StringUtils.isBlank(currentIsv)) {
            throw new KDBizException("current isv is blank");
        }
        // 查询当前ISV下继承自该应用的扩展应用
        QFilter inheritPathFilter = new QFilter("inheritpath", "like", "%" + appId + "%");
        QFilter isvFilter = new QFilter("isv", "=", currentIsv);
        String selProp = "id,isv,number,inheritpath";
        DynamicObject[] appObjs = BusinessDataServiceHelper.load("bos_devportal_bizapp", selProp,
                new QFilter[] {inheritPathFilter, isvFilter});
        // If the current ISV has no such app yet, the deepest inheriting app of any ISV becomes
        // the base for a new extension app, falling back to the base app id when none is found.
        if (appObjs == null || appObjs.length <= 0) {
            // 获取继承该应用的最末级应用
            appObjs = BusinessDataServiceHelper.load("bos_devportal_bizapp", selProp, new QFilter[] {inheritPathFilter});
            DynamicObject appExdDy = getAppExdDy(appObjs);
            String toExdAppId = appId;
            if (appExdDy != null && StringUtils.isNotBlank(appExdDy.getString("id"))) {
                toExdAppId = appExdDy.getString("id");
            }
            // 创建扩展应用
            final String extendAppId = GenMetaDataHelper.createExtendApp("0MUWQ6HSY5JA", toExdAppId);
            if (extendAppId == null) {
                throw new KDBizException("create ext app fail");
            }
            appMenuInfo.setBizAppId(extendAppId);
            GenMetaDataHelper.createAppMenuAndSave(appMenuInfo, true);
            return;
        } else {
            // 获取到继承层级最末级应用
            DynamicObject appExdDy = getAppExdDy(appObjs);
            if (appExdDy == null) {
                throw new KDBizException("get ext app fail");
            }
            final String extendAppId = appExdDy.getString("id");
            appMenuInfo.setBizAppId(extendAppId);
            GenMetaDataHelper.createAppMenuAndSave(appMenuInfo, true);
        }
    }

    /**
     * 获取继承路径最长的应用（层级最多的）
     */
    private static DynamicObject getAppExdDy(DynamicObject[] appObjs) {
        if (appObjs != null && appObjs.length > 0) {
            // Keeps the first app and replaces it only by a later one whose inheritpath is
            // strictly longer, both paths being non-blank; e.g. lengths 12, 25, 25 select the
            // second app, and a first app with a blank path is never replaced.
            DynamicObject appObjExd = null;
            // 查询继承路径最长的应用
            for (DynamicObject appObjDy : appObjs) {
                if (appObjExd == null) {
                    appObjExd = appObjDy;
                } else {
                    String inheritPathExd = appObjExd.getString("inheritpath");
                    String inheritPath = appObjDy.getString("inheritpath");
                    if (StringUtils.isNotBlank(inheritPathExd) && StringUtils.isNotBlank(inheritPath) && inheritPath.length() > inheritPathExd.length()) {
                        appObjExd = appObjDy;
                    }
                }
            }
            return appObjExd;
        }
        // Null or empty input gives null.
        return null;
    }

    private static boolean isAllLetter(String str) {
        // Character.isLetter accepts any Unicode letter, lower case included, so a prefix such as
        // abc also passes the filter.
        char[] chars = str.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            if (!Character.isLetter(chars[index])) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取下一个未被占用的纯字母编码前缀（从AAA开始）
     */
    private static String getNextNumberPrefix() {
        // 加锁防止并发
        DLock dLock = DLock.create("create_number_prefix");
        // Held only while a free prefix is chosen; saveNew wraps this call in a second lock that
        // also covers saving the chosen prefix.
        dLock.lock();
        try {
            LOG.info("getNextNumberPrefix locking");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_numberprefix");
            // Reads every number prefix record with no filter, whatever its type.
            DynamicObject[] dynamicObject = serviceHelper.query("numberprefix,type,teamtype,orgtype,number", null);
            List<String> allNumberPrefixSet =
                    Arrays.stream(dynamicObject).map(dyn -> dyn.getString("numberprefix")).collect(Collectors.toList());
            // 过滤非字母
            List<String> allNoDigitalNumberPrefix = allNumberPrefixSet.stream().filter(StructClassHelper::isAllLetter).sorted().collect(Collectors.toList());
            // AAA is handed out first whenever it is free.
            if (!allNoDigitalNumberPrefix.contains("AAA")) {return "AAA";}
            String nextNumberPrefix = null;
            // Starting from the smallest prefix, steps forward until it reaches a value not taken;
            // e.g. with AAA, AAB and AAD taken it tries AAB, then AAC, which is free and returned.
            String lastNumberPrefix = allNoDigitalNumberPrefix.get(0);
            do {
                nextNumberPrefix = getNextNumberPrefix(lastNumberPrefix);
                lastNumberPrefix = nextNumberPrefix;
            } while (allNoDigitalNumberPrefix.contains(nextNumberPrefix));
            // A free prefix equal to ZZZ is refused with an exception instead of being returned.
            if ("ZZZ".equals(lastNumberPrefix)) {throw new KDBizException("number prefix over_size");}
            return nextNumberPrefix;
        } finally {
            dLock.unlock();
            LOG.info("getNextNumberPrefix unlocked");
        }
    }

    private static String getNextNumberPrefix(String prefix) {
        char[] chars = prefix.toCharArray();
        // Increments the prefix like a base-26 counter over A to Z from the right, carrying up to
        // two places; e.g. AAB gives AAC, AAZ gives ABA, AZZ gives BAA, and ZZZ wraps to AAA.
        for (int i = chars.length - 1; i >= 0; i--) {
            // A trailing Z resets to A and bumps the letter before it; if that letter was also Z
            // it becomes A, and the carry moves one place further, to the third letter from the
            // right.
            if (i - 1 >= 0 && chars[i] == 'Z') {
                chars[i] = 'A';
                if (chars[i - 1] != 'Z') {chars[i - 1]++;} else {chars[i - 1] = 'A';}
                // 进一位
                if (i - 2 >= 0 && chars[i - 1] == 'A' && chars[i - 2] == 'Z') { // 处理下下位的逻辑
                    chars[i] = 'A';
                    chars[i - 2] = 'A';
                }
                if (i - 2 >= 0 && chars[i - 1] == 'A' && chars[i - 2] != 'Z') {
                    chars[i] = 'A';
                    chars[i - 2]++;
                }
                break;
            }
            // A letter below Z is simply incremented, and the loop ends.
            if (chars[i] < 'Z') {
                chars[i]++;
                break;
            }
        }
        return String.valueOf(chars);
    }

    public static String getPrefixNumberByStructTypeId(Long structTypeId) {
        // The prefix record shares the struct type id and is expected to exist; the lower-cased
        // value matches the suffix of the generated form numbers, e.g. AAC gives aac.
        DynamicObject dynamicObject = NUMBER_PREFIX.queryOne(structTypeId);
        return dynamicObject.getString("numberprefix").toLowerCase(Locale.ROOT);
    }

    /**
     * 更新的时候调用
     * @param dynamicObject 结构类型实体
     */
    public static void saveUpdate(DynamicObject dynamicObject) {
        // The stored struct type is the baseline for comparison, and its stored entry rows are
        // used below to find removed projects.
        DynamicObject dbDy = STRUCT_TYPE.queryOne(dynamicObject.getPkValue());
        // If the struct type has been deleted in the meantime, this is only logged and nothing is
        // updated.
        if (HRObjectUtils.isEmpty(dbDy)) {
            LOG.error("saveUpdate error， data has been deleted :[{}]", dynamicObject.getPkValue());
            return;
        }
        // 1.number有变化 -> 改对象关联实体（组织团队类型对象、数据库number前缀对象、运营体维度对象）
        // 2.结构处理有新增数据 -> 新增/启用组织团队
        // 3.结构处理有删除行 -> 禁用组织团队
        //      设 number_xxxxx
        // 4.结构处理的修改 -> 更新结构处理

        DynamicObject teamType = null;
        DynamicObject classDy = null;

        // number有变化 -> 改对象关联实体（组织团队类型对象、数据库number前缀对象、运营体维度对象）
        final String structTypeNumber = dynamicObject.getString("number");
        // A null number on the incoming object counts as no change.
        if (structTypeNumber != null && !structTypeNumber.equals(dbDy.getString("number"))) {
            Long pkId = (Long) dynamicObject.getPkValue();
            // 组织团队类型
            teamType = TEAM_TYPE.queryOne(dynamicObject.getPkValue());
            if (teamType == null) {
                LOG.error("teamType is null");
                throw new KDBizException("data exception(teamType is nul)");
            }
            teamType.set("number", structTypeNumber);
            TEAM_TYPE.updateOne(teamType);
            // 运营体维度
            classDy = OT_CLASS.queryOne(dynamicObject.getPkValue());
            if (classDy == null) {
                LOG.error("classDy is null");
                throw new KDBizException("data exception(classDy is nul)");
            }
            classDy.set("number", structTypeNumber);
            OT_CLASS.updateOne(classDy);
            // 数据库number前缀对象
            DynamicObject numberPrexDy = NUMBER_PREFIX.queryOne("number", pkId);
            if (numberPrexDy == null) {
                LOG.error("numberPrexDy is null");
                throw new KDBizException("data exception(numberPrexDy is nul)");
            }
            numberPrexDy.set("number",structTypeNumber);
            NUMBER_PREFIX.updateOne(numberPrexDy);
        }
        
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("entryentity");
        // 结构项不为空时，处理结构处理及组织团队
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            List<DynamicObject> list = new ArrayList<>(dynamicObjects.size());
            List<DynamicObject> addList = new ArrayList<>(dynamicObjects.size());
            List<DynamicObject> statusChangeList = new ArrayList<>(dynamicObjects.size());
            IdCreator idCreator = new IdCreator();
            // 1. dy有结构处理 -> 更新  2. dy无结构处理 -> 新增
            for (int index = 0; index < dynamicObjects.size(); index++) {
                // 行数据
                DynamicObject rowDy = dynamicObjects.get(index);
                // 行数据对应的结构处理
                DynamicObject structProDy = rowDy.getDynamicObject("structproject");
                //1)新增数据
                if (structProDy == null) {
                    structProDy = OT_CUSTOM_STRUCT_PROJECT.generateEmptyDynamicObject();
                    structProDy.set("id", idCreator.getId());
                    structProDy.set("number", rowDy.getString("struct_number"));
                    structProDy.set("name", rowDy.getString("struct_name"));
                    String status = "true".equals(rowDy.getString("struct_enable")) ? "1" : "10";
                    structProDy.set("enable", status);
                    structProDy.set("org", rowDy.get("struct_org"));
                    structProDy.set("effdt", rowDy.getDate("struct_effectdate"));
                    structProDy.set("status", "C");
                    structProDy.set("roottype", "1");
                    structProDy.set("iscustomorg", "1");
                    structProDy.set("otclassify_id", dynamicObject.getLong("id"));
                    structProDy.set("index", index);
                    structProDy.set("description", rowDy.getString("struct_description"));
                    // Linking the row here lets createOrgTeam and the removal check below treat
                    // new rows like existing ones.
                    rowDy.set("structproject",structProDy);
                    addList.add(structProDy);
                    //2) 修改数据
                } else {
                    // 除了id和index，其他任何属性有变化都修改
                    boolean change = false;
                    // number
                    if (!HRStringUtils.equals(rowDy.getString("struct_number"),structProDy.getString("number"))) {
                        structProDy.set("number",rowDy.getString("struct_number"));
                        change = true;
                    }
                    // name
                    if (!HRStringUtils.equals(rowDy.getString("struct_name"),structProDy.getString("name"))) {
                        structProDy.set("name",rowDy.getString("struct_name"));
                        change = true;
                    }
                    // effdt
                    final Date effDate = structProDy.getDate("effdt");
                    final Date effDate2 = rowDy.getDate("struct_effectdate");
                    // effdt is compared only when the stored date is set.
                    if (effDate != null && effDate.compareTo(effDate2) != 0) {
                        structProDy.set("effdt", effDate2);
                        change = true;
                    }
                    // org
                    if (structProDy.getLong("org.id") != rowDy.getLong("struct_org.id")) {
                        structProDy.set("org",rowDy.get("struct_org"));
                        change = true;
                    }
                    // description
                    if (!HRStringUtils.equals(rowDy.getString("struct_description"),structProDy.getString("description"))) {
                        structProDy.set("description", rowDy.getString("struct_description"));
                        change = true;
                    }
                    // enable
                    final String enableValue = getEnableValue(rowDy);
                    String oldEnableValue = structProDy.getString("enable");
                    if ("10".equals(oldEnableValue)) {
                        oldEnableValue = "0";
                    }
                    if (!HRStringUtils.equals(enableValue, oldEnableValue)) {
                        structProDy.set("enable", enableValue);
                        change = true;
                        statusChangeList.add(structProDy);
                    }
                    // 记录更新数据
                    if (change) {
                        list.add(structProDy);
                    }
                }
            }
            // Collects ids of root org teams to disable, from status changes and from removed rows
            // below, and handles them in one call.
            List<Long> disableOrgTeamBoIds = new ArrayList<>(statusChangeList.size() + 8);
            if (list.size() > 0 || addList.size() > 0) {
                // 1)更新原结构处理 + 2)新增结构处理 + 保存其回写的组织团队
                if (list.size() > 0) {
                    OT_CUSTOM_STRUCT_PROJECT.update(list.toArray(new DynamicObject[0]));
                }
                if (addList.size() > 0) {
                    OT_CUSTOM_STRUCT_PROJECT.save(addList.toArray(new DynamicObject[0]));
                    list.addAll(addList);
                }
                List<Long> enableOrgTeamBoIds = new ArrayList<>(statusChangeList.size());
                // Each project whose enable changed is mapped to its root org team, if it has one:
                // 1 enables the team and 0 disables it.
                for (DynamicObject structPo : statusChangeList) {
                    final String status = structPo.getString("enable");
                    if ("10".equals(status)) {
                        continue;
                    }
                    DynamicObject rootOrgTeamStruct = StructTypeHelper.getRootOrgTeamStruct(structPo.getLong("id"));
                    if (rootOrgTeamStruct != null) {
                        DynamicObject orgTeamDy = rootOrgTeamStruct.getDynamicObject("orgteam");
                        if ("1".equals(status)) {
                            //启用组织团队
                            enableOrgTeamBoIds.add(orgTeamDy.getLong("id"));
                            continue;
                        }
                        if ("0".equals(status)) {
                            //禁用组织团队
                            disableOrgTeamBoIds.add(orgTeamDy.getLong("id"));
                            continue;
                        }
                    }
                }
                // Creates root org teams for enabled rows whose project has none yet, such as new
                // rows; teamType and classDy are non-null here only when the number changed above.
                createOrgTeam(dynamicObject, teamType, classDy);
                // Enabling runs after creation, while disabling waits until the removed rows have
                // been collected.
                if (enableOrgTeamBoIds.size() > 0) {
                    ICustomOrgTeamService.getInstance().enable(enableOrgTeamBoIds);
                }
            }
            // 库中存在但当前分录已删除的结构处理：禁用并修改编码
            List<DynamicObject> structProjectDynamicObjectList =
                    dynamicObjects.stream().map(val -> val.getDynamicObject("structproject")).collect(Collectors.toList());
            DynamicObjectCollection dys = dbDy.getDynamicObjectCollection("entryentity");
            if (dys != null) {
                final Set<Long> structProjectIds =
                        structProjectDynamicObjectList.stream().map(val -> val.getLong("id")).collect(Collectors.toSet());
                List<DynamicObject> delToDisable = new ArrayList<>(dys.size());
                // A stored row whose project id is not among the current rows has been removed:
                // its project is set to disabled and still passed to the menu, where disabled
                // children are hidden.
                for (DynamicObject dyn : dys) {
                    DynamicObject structProDy = dyn.getDynamicObject("structproject");
                    if (structProDy != null && !structProjectIds.contains(structProDy.getLong("id"))) {
                        // 禁用
                        structProDy.set("enable", "0");
                        structProjectDynamicObjectList.add(structProDy);
                        DynamicObject rootOrgTeamStruct = StructTypeHelper.getRootOrgTeamStruct(structProDy.getLong("id"));
                        // Only projects with a root org team are saved here. Their team is
                        // disabled and their number gets an underscore and a yyyyMMddHHmmss
                        // timestamp, e.g. P01 becomes P01_ followed by 14 digits; projects without
                        // a root team are changed in memory only.
                        if (rootOrgTeamStruct != null) {
                            DynamicObject orgTeamDy = rootOrgTeamStruct.getDynamicObject("orgteam");
                            if (orgTeamDy != null) {
                                disableOrgTeamBoIds.add(orgTeamDy.getLong("id"));
                                structProDy.set("enable", "0");
                                final String number = structProDy.getString("number");
                                String date = HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
                                structProDy.set("number", number + '_' + date);
                                delToDisable.add(structProDy);
                            }
                        }
                    }
                }
                if (delToDisable.size() > 0) {
                    OT_CUSTOM_STRUCT_PROJECT.update(delToDisable.toArray(new DynamicObject[0]));
                }
            }
            // Covers both projects switched to 0 and removed projects that have a root org team.
            if (disableOrgTeamBoIds.size() > 0) {
                ICustomOrgTeamService.getInstance().disable(disableOrgTeamBoIds);
            }

            // The result is only logged, so a failed menu publish does not fail the update.
            boolean publishMenuResult = publishMenu(dynamicObject, structProjectDynamicObjectList);
            LOG.info("publishMenuResult:{}", publishMenuResult);
        }
    }

    private static String getEnableValue(DynamicObject dynamicObject) {
        // Maps the row flag to 1 or 0: the string true or 1 gives 1, 0 gives 0, and null or any
        // other value gives 0.
        String enableValue = dynamicObject.getString("struct_enable");
        if ("true".equals(enableValue)) {
            return "1";
        }
        if (enableValue != null && ("1".equals(enableValue) || "0".equals(enableValue))) {
            return enableValue;
        }
        return "0";
    }

    private static DynamicObject getDynamicObject(HRBaseServiceHelper helper, Object pkValue) {
        // Loads by pk and raises KDBizException naming the entity when nothing is found.
        DynamicObject dynamicObject = helper.queryOne(pkValue);
        if (dynamicObject == null) {
            throw new KDBizException("data exception:" + helper.getEntityName());
        }
        return dynamicObject;
    }
    
    private static DynamicObject createOrgTeam(DynamicObject structProjectDy, DynamicObject teamType,
            DynamicObject otClass, long otBoId, long otHisId) {
        // Builds, without saving, a root org team for one project, with no parent, number and name
        // taken from the project, and a validity range from the project's effdt to the end date
        // from getDate2999.
        DynamicObject otCustom = OT_CUSTOM.generateEmptyDynamicObject();
        otCustom.set("id", otBoId);
        otCustom.set("number", structProjectDy.getString("number"));
        otCustom.set("structproject", structProjectDy);
        otCustom.set("isroot", "1");
        otCustom.set("name", structProjectDy.get("name"));
        otCustom.set("parent", null);
        otCustom.set("bsed", structProjectDy.getDate("effdt"));
        otCustom.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
        otCustom.set("enable", "1");
        otCustom.set("teamtype", teamType);
        otCustom.set("initstatus", "2");
        otCustom.set("status", "C");
        // structnumber and structlongnumber both receive this one generated string id.
        String structNumber = ORM.create().genStringId("haos_cusadminorgteam");
        otCustom.set("structnumber", structNumber);
        otCustom.set("structlongnumber", structNumber);
        otCustom.set("orgtype", FUNC_ORG_TYPE);
        otCustom.set("otclassify", otClass);
        otCustom.set("index", 1);
        otCustom.set("sortcode", "1");
        // The pre-generated history id is placed in AdminOrgHisDynamicUtils.FIRST_VERSION_IDS as a
        // one-element array before the record is returned for saving.
        long[] firstVersionId = new long[1];
        firstVersionId[0] = otHisId;
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS.set(firstVersionId);
        return otCustom;
    }
    
    public static void createOrgTeam(DynamicObject structType, DynamicObject teamType, DynamicObject classDy) {
        DynamicObjectCollection dynamicObjects = structType.getDynamicObjectCollection("entryentity");
        IdCreator idCreator = new IdCreator();
        List<DynamicObject> newOrgs = new ArrayList<>(dynamicObjects.size());
        // A row gets a root org team only if its struct_enable reads as the string true and its
        // project has none yet; each new team takes two ids, one for the record and one for its
        // first history version.
        for (DynamicObject rowDy : dynamicObjects) {
            // 只为启用的结构项创建根组织团队
            if ("true".equals(rowDy.getString("struct_enable"))) {
                DynamicObject structPo = rowDy.getDynamicObject("structproject");
                if (structPo == null) {
                    continue;
                }
                DynamicObject rootOrgTeamStruct = StructTypeHelper.getRootOrgTeamStruct(structPo.getLong("id"));
                if (rootOrgTeamStruct == null) {
                    long otBoId = idCreator.getId();
                    long otHisId = idCreator.getId();
                    DynamicObject orgTeamDy = createOrgTeam(structPo, teamType, classDy, otBoId, otHisId);
                    newOrgs.add(orgTeamDy);
                }
            }
        }
        LOG.info("newOrgs.size():{}", newOrgs.size());
        // All new teams go to ICustomOrgTeamService in one add call, and the service is not called
        // when none were built.
        if (newOrgs.size() > 0) {
            ICustomOrgTeamService.getInstance().add(newOrgs);
        }
    }
}
