/*
 * Helpers for validating project team collaboration relations. getCoopRelDynMap loads the team's
 * current relations, and addCoopRelErrInfo checks the edited entries against them, sorting
 * failures into new, changed and deleted error lists. All dates are cut to the day before being
 * compared.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 项目团队通用方法：日期格式化及协作关系校验数据
 */
public class ProjectGroupServiceHelper {

    /**
     * 上下级协作关系类型，不在协作信息分录中维护
     */
    private static final long COOP_REL_TYPE_SUPERIOR = 1010L;

    /**
     * 日期截取到天，null返回null
     */
    public static Date formatDateYYYYMMDD(Date date) {
        return date == null ? null : HRDateTimeUtils.truncateDate(date);
    }

    /**
     * 项目团队当前有效的协作关系（不含上下级关系），按id分组
     */
    public static Map<Long, DynamicObject> getCoopRelDynMap(long proTeamId) {
        // Keeps only current, enabled versions belonging to this team.
        QFilter filter = new QFilter("org", "=", proTeamId);
        filter.and("iscurrentversion", "=", "1");
        filter.and("enable", "=", "1");
        filter.and("coopreltype", "!=", COOP_REL_TYPE_SUPERIOR);
        DynamicObject[] coopRels = new HRBaseServiceHelper("haos_orgteamcooprel")
                .queryOriginalArray("id, boid, org, coopreltype, cooporgteam, bsed", new QFilter[]{filter});
        // If ids repeat, the first row is kept.
        return Arrays.stream(coopRels).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
    }

    /**
     * 协作关系生效日期校验：
     * 新增的协作关系，生效日期不能早于协作组织的最早生效日期；
     * 变更的协作关系，生效日期不能早于其当前生效日期（记入entryIdVsLastDate）；
     * 删除的协作关系，项目团队生效日期不能早于其当前生效日期。
     * 分录未填生效日期时取项目团队的生效日期。
     */
    public static void addCoopRelErrInfo(DynamicObjectCollection entries, DynamicObject target,
                                         List<DynamicObject> newErrList, List<DynamicObject> chgErrList,
                                         Map<Long, Date> entryIdVsLastDate, List<DynamicObject> delErrList,
                                         Map<Long, DynamicObject> coopRelDynMap) {
        Date teamBsed = formatDateYYYYMMDD(target.getDate("bsed"));
        if (entries != null) {
            for (DynamicObject entry : entries) {
                // An entry without its own date uses the team's date.
                Date entryBsed = entry.getDate("bsed") != null ? formatDateYYYYMMDD(entry.getDate("bsed")) : teamBsed;
                DynamicObject coopRel = coopRelDynMap.get(entry.getLong("id"));
                // An entry whose id matches no loaded relation, such as a new row, is treated as
                // newly added. It fails when its date is earlier than the partner's first
                // effective date.
                if (coopRel == null) {
                    Date firstBsed = formatDateYYYYMMDD(entry.getDate("cooporgteam.firstbsed"));
                    if (entryBsed != null && firstBsed != null && entryBsed.before(firstBsed)) {
                        newErrList.add(entry);
                    }
                    continue;
                }
                // A relation counts as changed only when its type or partner differs. Changed
                // relations fail when the entry date is before the stored date, one day earlier
                // already failing.
                boolean changed = coopRel.getLong("coopreltype") != entry.getLong("coopreltype.id")
                        || coopRel.getLong("cooporgteam") != entry.getLong("cooporgteam.id");
                Date lastDate = formatDateYYYYMMDD(coopRel.getDate("bsed"));
                if (changed && entryBsed != null && lastDate != null && entryBsed.before(lastDate)) {
                    chgErrList.add(entry);
                    // The stored date is recorded per entry id, presumably for building the error
                    // message.
                    entryIdVsLastDate.put(entry.getLong("id"), lastDate);
                }
            }
        }
        // A loaded relation missing from the entries counts as deleted. It fails when the team's
        // date is before the relation's date. Whenever a needed date is null, the check is
        // skipped.
        Set<Long> entryIds = entries == null ? Collections.emptySet()
                : entries.stream().map(entry -> entry.getLong("id")).collect(Collectors.toSet());
        coopRelDynMap.values().stream()
                .filter(coopRel -> !entryIds.contains(coopRel.getLong("id")))
                .filter(coopRel -> teamBsed != null && coopRel.getDate("bsed") != null
                        && teamBsed.before(formatDateYYYYMMDD(coopRel.getDate("bsed"))))
                .forEach(delErrList::add);
    }
}
