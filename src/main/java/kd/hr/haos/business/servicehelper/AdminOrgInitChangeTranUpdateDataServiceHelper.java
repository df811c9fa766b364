/*
 * Back-fills change records for imported admin org versions that lack them. It reads every
 * finished initial-import version and skips versions the target entity already holds. For each
 * missing version, it writes a row that links the version to the one before it. The three public
 * methods each fill one entity. Within one call, rows for the same version share the event id
 * already stored in any of the three entities, so later calls reuse the events saved by earlier
 * ones.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 初始化行政组织的变动交易数据升级：为初始化导入的行政组织历史版本补齐变动交易流水汇总、变动交易流水明细和变动操作明细。
 * 每个版本一条，按版本id（afterorg）判断是否已存在；同一版本的三条数据共用一个事务id（event）。
 */
public class AdminOrgInitChangeTranUpdateDataServiceHelper {

    private static final Log LOG = LogFactory.getLog(AdminOrgInitChangeTranUpdateDataServiceHelper.class);

    /**
     * 变动交易流水汇总
     */
    private static final String CHANGE_TRAN_SUM = "haos_changetransum";
    /**
     * 变动交易流水明细
     */
    private static final String CHANGE_TRAN_DETAIL = "haos_changetrandetail";
    /**
     * 变动操作明细
     */
    private static final String CHANGE_OPER_DETAIL = "haos_changeoperdetail";

    private AdminOrgInitChangeTranUpdateDataServiceHelper() {
    }

    /**
     * 更新变动交易流水汇总数据
     */
    public static void updateChangeTranSumData() {
        // Any of the three updates can run first. An event created here is reused by later runs
        // for the same version.
        addMissingChangeTran(CHANGE_TRAN_SUM);
    }

    /**
     * 更新变动交易流水明细数据
     */
    public static void updateChangeTranDetailData() {
        addMissingChangeTran(CHANGE_TRAN_DETAIL);
    }

    /**
     * 更新变动操作明细数据
     */
    public static void updateChangeOperDetailData() {
        addMissingChangeTran(CHANGE_OPER_DETAIL);
    }

    private static void addMissingChangeTran(String entityNumber) {
        // 初始化导入（initdatasource 为 1）且已完成的行政组织历史版本，按业务对象和生效日期排序
        QFilter initFilter = new QFilter("initdatasource", "=", "1").and(QFilterHelper.createInitFinishedFilter());
        // Sorting by boid and then bsed puts each org's versions in date order, one after another.
        // The before/after pairing below depends on this order.
        DynamicObject[] versions = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).queryOriginalArray(
                "id,boid,bsed,enable,parentorg.id", new QFilter[]{initFilter, QFilterHelper.createValidHisVersionFilter()},
                "boid,bsed");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // A version already present in the target entity is skipped.
        Set<Long> existAfterOrgIds = getAfterOrgEventMap(entityNumber).keySet();
        // 已有的同版本数据的事务id，其余版本新取事务id
        Map<Long, Long> afterOrgEventMap = new HashMap<>(getAfterOrgEventMap(CHANGE_TRAN_SUM));
        afterOrgEventMap.putAll(getAfterOrgEventMap(CHANGE_TRAN_DETAIL));
        afterOrgEventMap.putAll(getAfterOrgEventMap(CHANGE_OPER_DETAIL));
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> addList = Lists.newArrayListWithExpectedSize(versions.length);
        DynamicObject before = null;
        for (DynamicObject after : versions) {
            // A new boid starts a new org, so its first version has no predecessor and gets
            // beforeorg 0.
            if (before != null && before.getLong("boid") != after.getLong("boid")) {
                before = null;
            }
            long afterId = after.getLong("id");
            if (!existAfterOrgIds.contains(afterId)) {
                DynamicObject dy = helper.generateEmptyDynamicObject();
                dy.set("id", ORM.create().genLongId(entityNumber));
                // A version without a stored event gets a new id. It is kept in the map, but only
                // for this run.
                dy.set("event", afterOrgEventMap.computeIfAbsent(afterId, id -> ORM.create().genLongId(CHANGE_TRAN_SUM)));
                dy.set("adminorg", after.getLong("boid"));
                dy.set("changedate", after.getDate("bsed"));
                dy.set("beforeorg", before == null ? 0L : before.getLong("id"));
                dy.set("afterorg", afterId);
                dy.set("creator", userId);
                dy.set("createtime", now);
                if (CHANGE_OPER_DETAIL.equals(entityNumber)) {
                    // 新增、变更上级为结构变动，停用之外的变动均为信息变动
                    dy.set("istructchange", before == null || before.getLong("parentorg.id") != after.getLong("parentorg.id"));
                    // Only versions with enable "0" are not marked as information changes.
                    dy.set("isinfochange", !HRStringUtils.equals("0", after.getString("enable")));
                }
                addList.add(dy);
            }
            // before advances even past skipped versions, so every new row links to the version
            // directly before it.
            before = after;
        }
        LOG.info("AdminOrgInitChangeTranUpdateDataServiceHelper {} add size: {}", entityNumber, addList.size());
        if (!addList.isEmpty()) {
            helper.save(addList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Reads every row with no filter. If a version appears more than once, the last row read sets
     * its event.
     */
    private static Map<Long, Long> getAfterOrgEventMap(String entityNumber) {
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber).queryOriginalArray("afterorg,event", new QFilter[0]);
        Map<Long, Long> afterOrgEventMap = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            afterOrgEventMap.put(row.getLong("afterorg"), row.getLong("event"));
        }
        return afterOrgEventMap;
    }
}
