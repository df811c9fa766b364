/*
 * Pushes administrative organization company changes to three other business services and records
 * each push's outcome as a row of the haos_synorgchangelog entity. synOrgChange filters the
 * changed organization versions and maps each organization boid to its company boid. It then
 * groups the organizations by company and, for every group, dispatches to each target in classList
 * in its own new transaction. synOrgChangeToOtherDomain makes one dispatch and writes a success or
 * failure row through addSynInfoLog; retryByLog later rebuilds the same call from such a row and
 * overwrites its status. Organization boid sets travel between the two as comma-separated text via
 * setToString and stringToSet.
 */
package kd.hr.haos.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class SynOrgChangeToOtherDomainUtil {

    private static final Log logger = LogFactory.getLog(SynOrgChangeToOtherDomainUtil.class);
    private static final String HAOS_SYNORGCHANGELOG = "haos_synorgchangelog";
    /**
     * Shared by addSynInfoLog and updateSynInfoLog to save log rows; querySynOrgChangeLog builds
     * its own helper for the same entity.
     */
    private static final HRBaseServiceHelper HAOS_SYNORGCHANGELOG_HELPER = new HRBaseServiceHelper(HAOS_SYNORGCHANGELOG);

    /**
     * Field keys of the log entity, written by addSynInfoLog and read back by retryByLog, so both
     * sides must use the same names.
     */
    private static final String SYNSTATUS = "synstatus";
    private static final String SYNTYPE = "syntype";
    private static final String ERRORINFO = "errorinfo";
    private static final String ADMINORGTEXT = "adminorgtext";
    private static final String COMPANY = "company";
    private static final String EFFECTDATE = "effectdate";
    private static final String CLOUDNUMBER = "cloudnumber";
    private static final String APPNUMBER = "appnumber";
    private static final String SERVICENAME = "servicename";
    private static final String METHODNAME = "methodname";

    private static final Log LOG = LogFactory.getLog(SynOrgChangeToOtherDomainUtil.class);

    /**
     * Dispatch targets read by fixed index in synOrgChange, as 0, 1 and 2 in the order added
     * below; each map holds the cloud, app, service and method names passed to invokeBizService,
     * so reordering or removing entries changes which service each block calls.
     */
    private static ArrayList<Map<String, String>> classList = new ArrayList<>();

    static {
        Map<String, String> map = new HashMap<>();
        map.put("cloud", "hr");
        map.put("app", "hspm");
        map.put("serviceName", "IHSPMCompanyChangeService");
        map.put("methodName", "companyChangeSync");
        classList.add(map);

        map = new HashMap<>();
        map.put("cloud", "wtc");
        map.put("app", "wtp");
        map.put("serviceName", "IPersonAttFileService");
        map.put("methodName", "modifyCompanyBoId");
        classList.add(map);

        map = new HashMap<>();
        map.put("cloud", "swc");
        map.put("app", "hsas");
        map.put("serviceName", "IPersonService");
        map.put("methodName", "companyChangeSync");
        classList.add(map);

    }

    /**
     * 根据所有组织历史版本信息 同步行政组织调整信息到其他域.
     *
     * @param orgDyList 所有组织历史版本信息
     */
    public static void synOrgChange(List<DynamicObject> orgDyList) {
        // Null or empty input does nothing; otherwise the first row's bsed becomes the effective
        // date for every group dispatched below.
        if (orgDyList == null || orgDyList.size() == 0) {
            return;
        }

        DynamicObject firstDynObj = orgDyList.get(0);
        Date effectDate = firstDynObj.getDate("bsed");

        // Worked case: org boids 10 and 11 under company boid 50 and org 12 under 60 give groups
        // {10→50, 11→50} and {12→60}, so two rounds of three dispatches run, the first with
        // orgBoIdSet {10, 11} and companyId 50.
        Map<Long, Long> orglistToMap = orglistToMap(orgDyList);
        if (orglistToMap != null && orglistToMap.size() > 0) {
            List<Map<Long, Long>> groupList = mapGroupByValue(orglistToMap);
            groupList.forEach(groupMap -> {
                // Every value in a group is the same company boid, so the value of any key serves.
                Long companyId = getFirstValue(groupMap);
                HashSet<Long> orgBoIdSet = new HashSet<>(groupMap.size());
                for (Long key : groupMap.keySet()) {
                    orgBoIdSet.add(key);
                }

                // Each target runs in its own new transaction, so a failure in one is rolled back
                // and logged without stopping the next target or the next group.
                try (TXHandle handle = TX.requiresNew()) {
                    try {
                        synOrgChangeToOtherDomain(classList.get(0), orgBoIdSet, companyId, effectDate);
                        handle.commit();
                    } catch (Exception ex) {
                        handle.markRollback();
                        LOG.error("IHSPMCompanyChangeService.companyChangeSync()", ex);
                    }
                }

                try (TXHandle handle = TX.requiresNew()) {
                    try {
                        synOrgChangeToOtherDomain(classList.get(1), orgBoIdSet, companyId, effectDate);
                        handle.commit();
                    } catch (Exception ex) {
                        handle.markRollback();
                        LOG.error("IPersonAttFileService.modifyCompanyBoId()", ex);
                    }
                }

                try (TXHandle handle = TX.requiresNew()) {
                    try {
                        synOrgChangeToOtherDomain(classList.get(2), orgBoIdSet, companyId, effectDate);
                        handle.commit();
                    } catch (Exception ex) {
                        handle.markRollback();
                        LOG.error("IPersonService.companyChangeSync()", ex);
                    }
                }
            });
        }
    }

    /**
     * 同步行政组织调整信息.
     *
     * @param classMap   service信息
     * @param orgBoIdSet 行政组织id集合
     * @param companyId  公司id
     * @param effectDate 生效日期
     */
    public static void synOrgChangeToOtherDomain(Map<String, String> classMap, HashSet<Long> orgBoIdSet,
                                                 Long companyId, Date effectDate) {
        Map<String, Object> resultMap;
        try {
            // The target is resolved from the map's names and is always called with the same three
            // arguments: the org boid set, the company boid and the effective date.
            resultMap =
                    (Map<String, Object>) DispatchServiceHelper.invokeBizService(classMap.get("cloud"),classMap.get("app"), classMap.get("serviceName"), classMap.get("methodName"),
                            new Object[]{orgBoIdSet, companyId, effectDate});
            String errorMsg = "";
            // Only an isSuccess whose text is "false" counts as failure; a missing isSuccess is
            // logged as success, and a null resultMap throws and is handled in the catch below.
            if (resultMap.get("isSuccess") != null && resultMap.get("isSuccess").toString().equals("false")) {
                if (resultMap.get("errorMsg") != null && !resultMap.get("errorMsg").equals("")) {
                    errorMsg = (String) resultMap.get("errorMsg");
                }
                // 写入同步结果日志表 失败.
                addSynInfoLog(false, classMap, orgBoIdSet, companyId, effectDate, errorMsg);
            } else {
                addSynInfoLog(true, classMap, orgBoIdSet, companyId, effectDate, errorMsg);
            }
        } catch (Exception exp) {
            logger.error(exp);
            logger.error("SynOrgChangeToOtherDomain error ,{}", exp.getMessage());
            // The stored message is the current trace id plus the exception text, for example
            // "traceId:abc;" followed by the message, or by "null" when there is none, cut to its
            // first 1000 characters.
            String errorMsg = "traceId:" + TraceIdUtil.getCurrentTraceIdString() + ";";
            if (exp != null) {
                errorMsg += exp.getMessage();
                if (errorMsg.length() > 1000) {
                    errorMsg = errorMsg.substring(0, 1000);
                }
            }
            // 写入同步结果日志表 失败.
            addSynInfoLog(false, classMap, orgBoIdSet, companyId, effectDate, errorMsg);
        }

    }

    /**
     * 写入同步结果日志表.
     *
     * @param isSuccess  是否成功
     * @param classMap   service信息
     * @param orgBoIdSet 行政组织id集合
     * @param companyId  公司id
     * @param effectDate 生效日期
     * @param errorMsg   错误信息
     */
    private static void addSynInfoLog(boolean isSuccess, Map<String, String> classMap, HashSet<Long> orgBoIdSet,
                                      Long companyId, Date effectDate, String errorMsg) {
        // The log row is saved in its own new transaction, so a save failure is rolled back and
        // logged here and never reaches the caller.
        TXHandle txHandle = TX.requiresNew();
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(HAOS_SYNORGCHANGELOG);
            DynamicObject dynObj = new DynamicObject(dataEntityType);

            dynObj.set(SYNTYPE, '1');
            // Org boids are stored as text such as "10,11" so that retryByLog can parse them back
            // into a set.
            dynObj.set(ADMINORGTEXT, setToString(orgBoIdSet));
            // The company is looked up by boid among current versions only, and the stored
            // reference is that detail row, whose id differs from the boid; if nothing is found,
            // the company field stays unset.
            DynamicObject[] companyDynObjs = queryOrgInfoByBoId("id,boid,name,number",
                    Collections.singletonList(companyId));
            if (companyDynObjs.length > 0) {
                dynObj.set(COMPANY, companyDynObjs[0]);
            }
            dynObj.set(EFFECTDATE, effectDate);
            dynObj.set(ERRORINFO, errorMsg);
            dynObj.set(CLOUDNUMBER, classMap.get("cloud"));
            dynObj.set(APPNUMBER, classMap.get("app"));
            dynObj.set(SERVICENAME, classMap.get("serviceName"));
            dynObj.set(METHODNAME, classMap.get("methodName"));
            // Status 1 is written on success and 2 on failure; updateSynInfoLog writes the same
            // codes as strings.
            if (isSuccess) {
                dynObj.set(SYNSTATUS, '1');
            } else {
                dynObj.set(SYNSTATUS, '2');
            }
            HAOS_SYNORGCHANGELOG_HELPER.saveOne(dynObj);
        } catch (Exception e) {
            txHandle.markRollback();
            LOG.error("SynOrgChangeToOtherDomainUtil.addSynInfoLog() is Exception.", e);
        } finally {
            txHandle.close();
        }
    }

    /**
     * 更新同步结果日志.
     * @param synOrgLogObj ，日志
     */
    private static void updateSynInfoLog(DynamicObject synOrgLogObj, boolean isSuccess, String errorMsg) {
        // Overwrites status and error text on an existing row instead of adding one; success
        // clears any earlier error text. No transaction is opened here, so the save runs in
        // whatever transaction the caller has.
        if (isSuccess) {
            synOrgLogObj.set(SYNSTATUS, "1");
            synOrgLogObj.set(ERRORINFO, "");
        } else {
            synOrgLogObj.set(SYNSTATUS, "2");
            synOrgLogObj.set(ERRORINFO, errorMsg);
        }
        HAOS_SYNORGCHANGELOG_HELPER.saveOne(synOrgLogObj);
    }

    /**
     * 根据重试行政组织调整信息.
     * @param synOrgLogObj ，日志
     */
    public static boolean retryByLog(DynamicObject synOrgLogObj) {
        // Rebuilds the original dispatch from the row's stored cloud, app, service, method,
        // effective date, company and org text, re-invokes it and updates this same row; returns
        // false when the target reports failure or throws, and true otherwise.
        Map<String, Object> resultMap;
        boolean isSuccess = true;
        String cloudId = (String) synOrgLogObj.get(CLOUDNUMBER);
        String appId = (String) synOrgLogObj.get(APPNUMBER);
        String serviceName = (String) synOrgLogObj.get(SERVICENAME);
        String methodName = (String) synOrgLogObj.get(METHODNAME);
        Date effectdate = (Date) synOrgLogObj.get(EFFECTDATE);
        // The stored company id is the detail row's id, so it is translated to the boid that the
        // original dispatch passed.
        Long companyId = (Long) synOrgLogObj.get("company.id");
        if (companyId != null) {
            DynamicObject[] companyDyns = queryOrgBoIdInfoById(Collections.singletonList(companyId));
            if (companyDyns.length > 0) {
                companyId = companyDyns[0].getLong("boid");
            }
        }
        // Parsed by stringToSet, so empty text becomes a null org set in the dispatch arguments.
        String adminorgtext = (String) synOrgLogObj.get(ADMINORGTEXT);
        try {
            resultMap =
                    (Map<String, Object>) DispatchServiceHelper
                            .invokeBizService(cloudId, appId, serviceName, methodName,
                                    new Object[]{stringToSet(adminorgtext), companyId, effectdate});
            String errorMsg = "";
            // The same isSuccess rule as in synOrgChangeToOtherDomain decides the outcome, but the
            // result is written onto this row rather than a new one.
            if (resultMap.get("isSuccess") != null && resultMap.get("isSuccess").toString().equals("false")) {
                if (resultMap.get("errorMsg") != null && !resultMap.get("errorMsg").equals("")) {
                    errorMsg = (String) resultMap.get("errorMsg");
                }
                // 写入同步结果日志表 失败.

                updateSynInfoLog(synOrgLogObj, false, errorMsg);
                isSuccess = false;
            } else {
                updateSynInfoLog(synOrgLogObj, true, errorMsg);

            }
        } catch (Exception exp) {
            logger.error(exp);
            logger.error("SynOrgChangeToOtherDomain error ,{}", exp.getMessage());
            String errorMsg = "traceId:" + TraceIdUtil.getCurrentTraceIdString() + ";";
            if (exp != null) {
                errorMsg += exp.getMessage();
                if (errorMsg.length() > 1000) {
                    errorMsg = errorMsg.substring(0, 1000);
                }
            }
            // 写入同步结果日志表 失败.

            updateSynInfoLog(synOrgLogObj, false, errorMsg);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 查询 行政组织调整日志信息.
     * @param id 日志id
     * @return 日志信息
     */
    public static DynamicObject querySynOrgChangeLog(Long id) {
        // Loads the single log row with this id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HAOS_SYNORGCHANGELOG);
        QFilter filter = new QFilter("id", "in", id);
        return serviceHelper.loadDynamicObject(new QFilter[]{filter});
    }

    /**
     * 查询 行政组织信息.
     * @return 行政组织信息
     */
    private static DynamicObject[] queryOrgInfoByBoId(String selectFields, List<Long> boIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Only current versions match, so one detail row per boid is expected; each result carries
        // the detail row's own id besides its boid.
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and("boid", "in", boIds);
        return serviceHelper.query(selectFields, new QFilter[]{filter});
    }

    /**
     * 查询 行政组织信息boid.
     * @return 行政组织信息
     */
    private static DynamicObject[] queryOrgBoIdInfoById(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Matches detail rows by their own id, whatever their version, giving the id-to-boid
        // translation used by orglistToMap and retryByLog.
        QFilter filter = new QFilter("id", "in", ids);
        return serviceHelper.query("id, boid", new QFilter[]{filter});
    }

    /**
     * string转set.
     * @param stringParam ，string型
     * @return set
     */
    private static HashSet<Long> stringToSet(String stringParam) {
        // Inverse of setToString: "10,11" gives {10, 11} and empty text gives null; a null
        // argument or a non-numeric piece throws.
        if (stringParam.equals("")) {
            return null;
        }
        String[] arrOfStr = stringParam.split(",");
        HashSet<Long> set = new HashSet<>(arrOfStr.length);
        for (String str : arrOfStr) {
            set.add(Long.parseLong(str));
        }
        return set;
    }

    /**
     * set转string.
     * @param setParam ，set型
     * @return string
     */
    private static String setToString(HashSet<Long> setParam) {
        // An empty set gives ""; otherwise each id is followed by a comma and the final comma is
        // removed, so {10, 11} gives "10,11" in the set's iteration order.
        if (setParam.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : setParam) {
            sb.append(String.valueOf(id)).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 将有变化的组织转化成map.
     * @param orgDyList ，组织信息
     * @return map
     */
    private static Map<Long, Long> orglistToMap(List<DynamicObject> orgDyList) {
        Map<Long, Long> orgToCompanyMap = new HashMap<>();
        for (int i = 0; i < orgDyList.size(); i++) {
            DynamicObject orgDynObj = orgDyList.get(i);
            // A row is kept only when companychangetype is non-empty and not the no-change code,
            // adminorgboid and belongcompany.id are both non-null and non-zero, and that boid has
            // not been seen yet, so the first qualifying row per org wins.
            if (!HRStringUtils.isEmpty(orgDynObj.getString("companychangetype"))
                    && !HRStringUtils.equals(orgDynObj.getString("companychangetype"),
                    AdminOrgConstants.CompanyChangeType.NO_CHANGE.code()) && orgDynObj.get("adminorgboid") != null
                    && (Long) orgDynObj.get("adminorgboid") != 0L && !orgToCompanyMap
                    .containsKey(orgDynObj.get("adminorgboid")) && orgDynObj.get("belongcompany.id") != null
                    && (Long) orgDynObj.get("belongcompany.id") != 0L) {
                orgToCompanyMap.put((Long) orgDynObj.get("adminorgboid"), (Long) orgDynObj.get("belongcompany.id"));
            }
        }

        if (orgToCompanyMap.size() > 0) {
            // belongcompany.id is a detail row id, so it is swapped for that company's boid. An id
            // with no detail row maps to null, and mapGroupByValue then leaves that org out of
            // every group. Replacing values of existing keys inside forEach does not change the
            // map's structure.
            List<Long> companyIdList = new ArrayList<>(orgToCompanyMap.values());
            DynamicObject[] companyDyns = queryOrgBoIdInfoById(companyIdList);
            Map<Long, Long> companyIdToBoIdMap = Arrays.stream(companyDyns)
                    .collect(Collectors.toMap(dyn -> (dyn.getLong("id")), dyn -> (dyn.getLong("boid"))));
            orgToCompanyMap.forEach((adminorgboid,companyid)-> orgToCompanyMap.put(adminorgboid,companyIdToBoIdMap.get(companyid)));
        }

        return orgToCompanyMap;
    }

    /**
     * 将原map按照value分组.
     * @param map ，待分组map
     * @return 分组list
     */
    private static List<Map<Long, Long>> mapGroupByValue(Map<Long, Long> map) {
        // One group is built per distinct non-null company value, each holding exactly the orgs
        // mapped to it, so no group is empty; for example, {10→50, 11→50, 12→60} becomes [{10→50,
        // 11→50}, {12→60}] in set order.
        Collection<Long> collection = map.values();
        Set<Long> set = new HashSet<>(map.size());
        set.addAll(collection);
        set.remove(null);

        List<Map<Long, Long>> resultList = new ArrayList<>(map.size());
        for (Long l : set) {
            Map<Long, Long> tempMap = new HashMap<>(map.size());
            for (Map.Entry<Long, Long> longLongEntry : map.entrySet()) {
                if (longLongEntry.getKey() != null && longLongEntry.getValue() != null) {
                    if (l.equals(longLongEntry.getValue())) {
                        tempMap.put(longLongEntry.getKey(), longLongEntry.getValue());
                    }
                }
            }
            resultList.add(tempMap);
        }
        return resultList;
    }

    /**
     * 获取map中第一个值.
     * @param map ，map
     * @return 首个值
     */
    private static Long getFirstValue(Map<Long, Long> map) {
        // Expects a non-empty map, as every group from mapGroupByValue is; an empty map throws.
        Set<Long> keys = map.keySet();
        List<Long> keyList = new ArrayList<>(keys);
        Long firstKey = keyList.get(0);
        return map.get(firstKey);
    }
}
