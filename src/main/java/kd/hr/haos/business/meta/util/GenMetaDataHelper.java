/*
 * Creates and edits developer-portal metadata: blank forms and extension forms, their names,
 * application menus and extension applications, and reads the HR cloud list ordered by index. Both
 * form-creation methods build a model with MetaDataUtil.createBlankModel, save it, and pass the
 * save result to handlerResult, which on success stores the form's link to the business app and
 * unit and returns a map with success, message and form keys. The menu methods load AppMetadata,
 * change its menu list and save it with a ThreadCache flag set only around that save.
 * validateNameAndNumber returns collected error text, and an empty builder means both inputs
 * passed.
 */
package kd.hr.haos.business.meta.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 元数据、菜单及扩展应用生成工具类
 */
public class GenMetaDataHelper {

    /**
     * Used only by deleteMenuById, to record a request whose menu could not be found.
     */
    private static final Log log = LogFactory.getLog(GenMetaDataHelper.class);

    /**
     * Whole-string pattern for form numbers: lowercase ASCII letters, digits and underscore only,
     * so "hr_form1" passes and "HR-Form" fails.
     */
    private static final String REGEX = "[a-z0-9_]+";
    /**
     * Entity number of the HR cloud table that both query methods read.
     */
    private static final String HBSS_CLOUD = "hbss_cloud";
    /**
     * Compiled once and shared; each call creates its own Matcher, so concurrent validation does
     * not share matcher state.
     */
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    /**
     * 创建空白表单和关系
     *
     * @param pageNumber
     * @param pageName
     * @param modelType
     * @param parentId
     * @param bizUnitId
     * @param bizAppId
     * @return
     */
    public static Map<String, Object> createMetaAndSave(String pageNumber,
                                                        String pageName,
                                                        String modelType,
                                                        String parentId,
                                                        String bizUnitId,
                                                        String bizAppId,
                                                        String appId
                                                        ) {
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        Map<String, Object> map = new HashMap<>(16);

        //1:创建空白元数据参数
        LocaleString localeValue = new LocaleString("zh_CN", pageName);
        map.put("bizappid", bizAppId);
        map.put("name", localeValue);
        map.put("modelType", modelType);
        // The request's "id" key carries the page number, and handlerResult later reads "id" from
        // the returned content as the form id.
        map.put("id", pageNumber);
        map.put("bizunitid", bizUnitId);
        map.put("parentId", parentId);

        // The returned content must hold "entitymeta" and "formmeta" maps, because the next lines
        // write into both without a null check.
        Map<String, Object> content = metaDataUtil.createBlankModel(map);
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");

        // Both entity and form metadata are stamped with the ISV of the current session before
        // saving.
        String currentIsv = getCurrentIsv();
        entityMeta.put("Isv", currentIsv);
        formMeta.put("Isv", currentIsv);
        content.put("isDeveloper", true);

        //元数据可应用于子应用
        List<Map<String, Object>> items = (List<Map<String, Object>>)entityMeta.get("Items");
        // The first entity item is treated as the main entity, so an empty Items list would throw
        // here.
        Map<String, Object> dm = items.get(0);
        Map<String, Object> permissionDimension = (Map<String, Object>)dm.get("PermissionDimension");
        // PublishApps is replaced by a one-element JSON array, e.g. appId "123" gives ["123"]; any
        // earlier list is overwritten, and nothing is written when the item has no
        // PermissionDimension.
        if (null != permissionDimension) {
            List<String> arrayList = new ArrayList<>();
            arrayList.add(appId);
            permissionDimension.put("PublishApps", SerializationUtils.toJsonString(arrayList));
        }
        // Whatever save returns, success or failure, is interpreted by handlerResult.
        Map<String, Object> saveResult = metaDataUtil.save(content);
        return handlerResult(saveResult, content, bizAppId, bizUnitId, pageName);
    }

    /**
     * 返回结果处理
     *
     * @param saveResult
     * @param content
     * @param bizAppId
     * @param pageName
     * @return
     */
    private static Map<String, Object> handlerResult(Map<String, Object> saveResult
            , Map<String, Object> content, String bizAppId, String bizUnitId
            , String pageName) {
        Map<String,Object> message = new HashMap<>(16);
        // Failure is reported only when "success" is present and false and "errors" is present; a
        // missing "success" or a false result without errors falls through to the success branch.
        if (null != saveResult.get("success") && !(Boolean)saveResult.get("success") &&
                null != saveResult.get("errors")) {
            message.put("success", Boolean.FALSE);
            List<ErrorInfo> errors = (List<ErrorInfo>) saveResult.get("errors");
            StringBuilder sb = new StringBuilder();
            for (ErrorInfo error : errors) {
                // Each error goes on its own CRLF-terminated line, so the message lists errors in
                // their original order.
                sb.append(error.getError()).append("\r\n");
            }
            // The text is blank when the error list is empty or every entry is blank, and then a
            // generic localized failure message is used.
            if (StringUtils.isBlank(sb.toString())){
                message.put("message", ResManager.loadKDString("创建报表失败，请联系管理员。", "GenMetaDataHelper_4", "hrmp-haos-business", new Object[0]));
            } else {
                message.put("message", sb.toString());
            }
        } else {
            //保存空白表单和应用的关系
            String formId = (String)content.get("id");
            AppUtils.addLog("bos_formmeta", ResManager.loadKDString("保存", "GenMetaDataHelper_0", "hrmp-haos-business", new Object[0]), ResManager.loadKDString("保存空白表单", "GenMetaDataHelper_1", "hrmp-haos-business", new Object[0]));
            // A bos_devportal_unitrelform record ties the new form to its business app and unit,
            // and it is written only after the metadata save reported no failure.
            DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
            dObject.set("bizapp", bizAppId);
            dObject.set("bizunit", bizUnitId);
            dObject.set("form", formId);
            SaveServiceHelper.save(new DynamicObject[]{dObject});
            AppUtils.addLog("bos_formmeta", ResManager.loadKDString("保存", "GenMetaDataHelper_0", "hrmp-haos-business", new Object[0]), ResManager.loadKDString("保存表单和功能分组的关联关系",  "GenMetaDataHelper_2", "hrmp-haos-business", new Object[0]));
            // On success the map carries formid and formname along with success and message for
            // the caller.
            message.put("formid", formId);
            message.put("formname", pageName);
            message.put("success", Boolean.TRUE);
            message.put("message", ResManager.loadKDString("创建成功。", "GenMetaDataHelper_3", "hrmp-haos-business", new Object[0]));
        }
        return message;
    }

    /**
     * 创建extForm。
     * @param extPageNumber
     * @param extPageName
     * @param modelType
     * @param parentId
     * @param bizUnitId
     * @param bizAppId
     * @return
     * @throws KDBizException
     */
    public static Map<String, Object> createExtMetaAndSave(String extPageNumber,
                                                           String extPageName,
                                                           String modelType,
                                                           String parentId,
                                                           String bizUnitId,
                                                           String bizAppId) throws KDBizException {
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("bizappid", bizAppId);
        map.put("bizunitid", bizUnitId);
        // Unlike createMetaAndSave, the name is passed as a plain string, and no Isv or
        // PublishApps values are set on the content.
        map.put("name", extPageName);
        map.put("id", extPageNumber);
        map.put("modelType", modelType);
        map.put("parentId", parentId);
        // devType "2" and entityId equal to parentId make the blank model an extension of the
        // parent form.
        map.put("devType", "2");
        map.put("entityId", parentId);
        Map<String, Object> content = metaDataUtil.createBlankModel(map);

        Map<String, Object> saveResult = metaDataUtil.save(content);
        return handlerResult(saveResult, content, bizAppId, bizUnitId, extPageName);
    }

    /**
     * 修改元数据名称
     * @param metaNumber 元数据编码
     * @param metaName 名称
     * @param appId 应用ID
     * @return
     */
    public static Map<String, Object> editMetadata (String metaNumber, String metaName, String appId) {
        Map<String, Object> result = new HashMap<>();
        // The number is resolved to a Form id first; when no designer metadata is found the method
        // returns an empty map and saves nothing.
        Map<String, Object> lastestMetadata = MetadataDao.loadDesignerMetadata(getMetaIdByNumber(metaNumber));
        if (lastestMetadata != null) {
            // This LocaleString is used only for the localeItems entries; the other name fields
            // take the plain string.
            LocaleString name = new LocaleString(metaName);
            lastestMetadata.put("caption", metaName);
            //修改实体树名称
            Map<String, Object> entityTree = (Map<String, Object>) lastestMetadata.get("entitytree");
            if (entityTree != null) {
                entityTree.put("Name", metaName);
            }
            //修改表单元数据名称
            Map<String, Object> formmeta = (Map<String, Object>) lastestMetadata.get("formmeta");
            if (formmeta != null) {
                formmeta.put("Name", metaName);
                //修改表单的Items名称
                ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) formmeta.get("Items");
                if (items != null && items.size() > 0) {
                    Map<String, Object> map = items.get(0);
                    // An item's Name is renamed only when its Key equals the metadata number, so a
                    // first item with another key keeps its name.
                    if (map != null && metaNumber.equals(map.get("Key"))) {
                        map.put("Name", metaName);
                    }
                }
            }
            //修改实体数据名称
            Map<String, Object> entitymeta = (Map<String, Object>) lastestMetadata.get("entitymeta");
            if (entitymeta != null) {
                entitymeta.put("Name", metaName);

                //修改实体的Items名称
                ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) entitymeta.get("Items");

                if (items != null && items.size() > 0) {
                    Map<String, Object> map = items.get(0);
                    if (map != null && metaNumber.equals(map.get("Key"))) {
                        map.put("Name", metaName);
                    }
                    // PublishApps is reset to just appId whenever the first entity item exists,
                    // even when its key did not match.
                    if (map != null) {
                        //元数据可应用于子应用
                        Map<String, Object> permissionDimension = (Map<String, Object>)map.get("PermissionDimension");
                        if (permissionDimension != null) {
                            List<String> arrayList = new ArrayList<>();
                            arrayList.add(appId);
                            permissionDimension.put("PublishApps", SerializationUtils.toJsonString(arrayList));
                        }
                    }
                }
            }
            //修改本地化文件
            Map<String, Object> localeItems = (Map<String, Object>) lastestMetadata.get("localeItems");
            if (localeItems != null) {
                ArrayList<Map<String, Object>> form = (ArrayList<Map<String, Object>>) localeItems.get("form");
                // Locale entries are renamed only when a list holds more than three entries, and
                // then only its first entry; a list of three or fewer is left as is.
                if (form != null && form.size() > 3) {
                    Map<String, Object> formMetadataName = form.get(0);
                    formMetadataName.put("FormMetadata.Name", name);
                }
                ArrayList<Map<String, Object>> entity = (ArrayList<Map<String, Object>>) localeItems.get("entity");
                if (entity != null && entity.size() > 3) {
                    Map<String, Object> entityMetadataName = entity.get(0);
                    entityMetadataName.put("EntityMetadata.Name", name);
                }
            }
            MetaDataUtil metaDataUtil = new MetaDataUtil();
            // The save result is returned unchanged so the caller can read success or errors.
            result = metaDataUtil.save(lastestMetadata);
        }
        return result;
    }

    /**
     * 创建空白表单之后保存菜单
     *
     * @param appMenuInfo
     */
    public static void createAppMenuAndSave(AppMenuInfo appMenuInfo, boolean handleDel) {
        String bizAppId = appMenuInfo.getBizAppId();
        // The app metadata must exist in cache; a null result would throw on the next line.
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppMenuElement> appMenus = metadata.getAppMenus();
        // The save below relies on AppMenuUtil's changes reaching metadata through this list;
        // removal handling runs after building only when handleDel is true.
        AppMenuUtil.buildMenus(appMenus, appMenuInfo, bizAppId);
        if (handleDel) {
            AppMenuUtil.handleRemoveMenus(appMenus, appMenuInfo);
        }
        // The flag is put just before saving and removed right after, so it applies only to this
        // save call.
        ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp", "true");
        AppMetaServiceHelper.save(metadata);
        ThreadCache.remove("AppMetaDao.querySubApp.ignoreExtApp");
        AppUtils.addLog("bos_devportal_menu", ResManager.loadKDString("保存", "GenMetaDataHelper_0", "hrmp-haos-business", new Object[0]), ResManager.loadKDString("保存菜单", "GenMetaDataHelper_5", "hrmp-haos-business", new Object[0]));
    }

    /**
     * 编辑菜单
     * @param bizAppId
     * @param menuName
     * @param formId
     * @param formName
     * @param menuId
     * @return
     */
    public static boolean editAppMenuAndSave(String bizAppId, String menuName, String formId, String formName, String menuId) {
        boolean isSuccess = false;
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppMenuElement> appMenus = metadata.getAppMenus();
        // Matching is case-sensitive and stops at the first menu with the given id.
        for (AppMenuElement appMenu: appMenus) {
            if (menuId.equals(appMenu.getId())) {
                appMenu.setName(new LocaleString(menuName));
                appMenu.setFormName(formName);
                appMenu.setFormId(formId);
                // A blank formId leaves the menu's previous form number unchanged while formId
                // itself is still overwritten.
                if (StringUtils.isNotBlank(formId)) {
                    appMenu.setFormNumber(MetadataDao.getNumberById(formId));
                }
                // The edited menu is always made visible again.
                appMenu.setVisible("true");
                isSuccess = true;
                break;
            }
        }
        // Nothing is saved or logged when no menu matched, and false is returned.
        if(isSuccess) {
            ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp", "true");
            AppMetaServiceHelper.save(metadata);
            ThreadCache.remove("AppMetaDao.querySubApp.ignoreExtApp");
            AppUtils.addLog("bos_devportal_menu", ResManager.loadKDString("保存", "GenMetaDataHelper_0", "hrmp-haos-business", new Object[0]), ResManager.loadKDString("保存菜单", "GenMetaDataHelper_5", "hrmp-haos-business", new Object[0]));
        }
        return isSuccess;
    }

    /**
     * 校验编码、名称
     * @param number
     * @param name
     * @return
     */
    public static StringBuilder validateNameAndNumber (String number, String name) {
        StringBuilder buffer = new StringBuilder();
        //使用正则表达式判断 编码是否由小写字母、数字或下划线组成。
        Matcher matcher = PATTERN.matcher(number == null ? "" : number);
        // 校验编码和必填项。
        if (StringUtils.isBlank(number)) {
            buffer.append(ResManager.loadKDString("“编码”不能为空。\r\n", "GenMetaDataHelper_6", "hrmp-haos-business", new Object[0]));
        } else if (number.endsWith("_devportal")) {
            buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以\"_devportal结尾。\"\r\n", "GenMetaDataHelper_7", "hrmp-haos-business", new Object[0]));
        } else if (!matcher.matches()) {
            buffer.append(ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。\r\n", "GenMetaDataHelper_8", "hrmp-haos-business", new Object[0]));
        } else if (number.startsWith("_") || number.endsWith("_")) {
            buffer.append(ResManager.loadKDString("编码不能以下划线开头或结尾。\r\n", "GenMetaDataHelper_10", "hrmp-haos-business", new Object[0]));
        } else if (number.length() > 25) {
            buffer.append(ResManager.loadKDString("编码长度不能大于25。\r\n", "GenMetaDataHelper_9", "hrmp-haos-business", new Object[0]));
        }
        // The name is checked independently of the number, so the result holds at most two
        // messages.
        if (null == name || StringUtils.isBlank(name)) {
            buffer.append(ResManager.loadKDString("“名称”不能为空。\r\n", "GenMetaDataHelper_11", "hrmp-haos-business", new Object[0]));
        }
        return buffer;
    }

    /**
     * 根据元数据编码获取元数据id
     * @param metaNumber 元数据编码
     * @return
     */
    public static String getMetaIdByNumber(String metaNumber) {
        // Only Form-category metadata is searched, so numbers of other categories do not resolve
        // here.
        return MetadataDao.getIdByNumber(metaNumber, MetaCategory.Form);
    }

    /**
     * 获取当前的ISV的id
     * @return
     */
    public static String getCurrentIsv() {
        return ISVService.getISVInfo().getId();
    }

    public static Map<String, Object> deleteMenuById(String menuId, String bizAppId) {
        Map<String, Object> result = new HashMap<>(16);
        // Unlike the other menu methods this loads app metadata without the cache-based loader.
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        if(metadata != null) {
            for(int j = 0; j < metadata.getAppMenus().size(); j++) {
                AppMenuElement menu = metadata.getAppMenus().get(j);
                // Ids are compared ignoring case; the first match is removed and the save result
                // is returned at once, so the loop never continues after a removal.
                if(menuId.equalsIgnoreCase(menu.getId())) {
                    metadata.getAppMenus().remove(menu);
                    return AppMetaServiceHelper.save(metadata);
                }
            }
        }
        // A missing app or missing menu is reported as success with offline set, so the caller
        // treats the menu as already gone, while the case is logged as an error.
        result.put("success", Boolean.TRUE);
        result.put("offline", Boolean.TRUE);
        result.put("message", ResManager.loadKDString("菜单已不存在。", "GenMetaDataHelper_12", "hrmp-haos-business", new Object[0]));
        log.error("菜单已不存在，删除应用下的菜单失败，参数为menuId：{}，bizAppId：{}", menuId, bizAppId);
        return result;
    }

    /**
     * 创建扩展应用并返回应用id
     * @param bizAppId
     * @return
     */
    public static String createExtendApp(String bizCloudId, String bizAppId) {
        // Returns null without saving when the source app cannot be loaded.
        DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
        DynamicObject extendAppObj = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        if (appObj != null) {
            DataEntityPropertyCollection props = appObj.getDataEntityType().getProperties();
            Iterator propIterator = props.iterator();
            while(propIterator.hasNext()) {
                IDataEntityProperty prop = (IDataEntityProperty)propIterator.next();
                String key = prop.getName();
                // Every property except isv, id and dynamic locale properties is copied;
                // multilingual text props are copied as their single locale value from
                // OrmLocaleValue.
                if (!"isv".equals(key) && !"id".equals(key) && !(prop instanceof DynamicLocaleProperty)) {
                    if (prop instanceof MuliLangTextProp) {
                        OrmLocaleValue localValue = (OrmLocaleValue)prop.getValue(appObj);
                        Object val = localValue.getLocaleValue();
                        extendAppObj.set(key, val);
                    } else {
                        Object val = prop.getValue(appObj);
                        extendAppObj.set(key, val);
                    }
                }
            }
            //设置继承关系
            String parentInheritPath = appObj.getString("inheritpath");
            String inheritPath = "";
            if(StringUtils.isNotBlank(parentInheritPath)) {
                if(parentInheritPath.startsWith(",")){
                    parentInheritPath = parentInheritPath.substring(1, parentInheritPath.length());
                }
                inheritPath = parentInheritPath + "," + bizAppId;
            } else {
                inheritPath = bizAppId;
            }
            extendAppObj.set("inheritpath", inheritPath);
            //重新设置number, _ext
            String number = AppReader.getAppNumberById(bizAppId);
            number = AppUtils.autoExtendedNumber(number);
            number = AppUtils.autoAppNumber(bizCloudId, number, "_ext");
            extendAppObj.set("number", number.toLowerCase());
            extendAppObj.set("type", "2");
            //设置继承ID
            extendAppObj.set("parentid", bizAppId);
            //设置主应用ID
            String masterId = bizAppId;
            if (appObj != null) {
                if (StringUtils.isNotBlank(appObj.getString("masterid"))) {
                    masterId = appObj.getString("masterid");
                }
            }
            extendAppObj.set("masterid", masterId);
            // Industry is copied from the target cloud only when a cloud id is given and the cloud
            // record is found.
            if (StringUtils.isNotBlank(bizCloudId)) {
                DynamicObject cloudIndustry = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "industry");
                if (cloudIndustry != null) {
                    String cloudIndustryId = cloudIndustry.get("industry_id").toString();
                    extendAppObj.set("industry", cloudIndustryId);
                }
            }
            extendAppObj.set("isv", getCurrentIsv());
            // The id of the first saved object is returned; an empty or null save result makes the
            // method return null.
            Object[] pks = SaveServiceHelper.save(new DynamicObject[]{extendAppObj});
            if (pks != null && pks.length > 0) {
                return ((DynamicObject)pks[0]).getString("id");
            }
        }
        return null;
    }

    /**
     * 查询人力云的IDS
     */
    public static List<String> queryHRCloudIds() {
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        // An empty filter array selects every HR cloud row, ordered by index ascending, and only
        // each row's cloud id is kept.
        DynamicObject[] clouds = cloudHelper.query("cloud,index", new QFilter[]{}, "index asc");
        return Arrays.stream(clouds).map(e -> e.getString("cloud.id")).collect(Collectors.toList());
    }

    /**
     * 根据人力云+index排序。
     * @return
     */
    public static DynamicObject[] queryHRClouds () {
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        // Same ordering as queryHRCloudIds, but whole records with cloud name and number are
        // returned, and the filter is null instead of an empty array.
        return cloudHelper.query("cloud,cloud.name,cloud.number,index", null, "index asc");
    }
}
