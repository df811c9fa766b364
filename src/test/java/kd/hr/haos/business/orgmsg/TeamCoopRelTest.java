/*
 * Tests how cooperation relations of org 10 are versioned and queried. setUp clears the entity
 * store, sets a request context and seeds three current rows with different relation types. Each
 * test then calls the service or the repository and reads the resulting rows back by relation
 * type. store saves a row through the helper and returns it, so a test can change it and save it
 * again. bo builds the inputs, all enabled and effective on DAY2.
 */
package kd.hr.haos.business.orgmsg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.domain.repository.teamcoop.TeamCoopRelRepository;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.adminorg.teamcoop.OrgTeamCoopRelService;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class TeamCoopRelTest {

    /**
     * DAY1 is earlier than DAY2. Seeded rows start on DAY1, and every change built by bo takes
     * effect on DAY2.
     */
    private static final Date DAY1 = new Date(1767225600000L);
    private static final Date DAY2 = new Date(1769904000000L);
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgteamcooprel");

    @BeforeEach
    void setUp() {
        // Every setUp reuses ids 1 to 3, so the store must be emptied first or rows from the
        // previous test would remain.
        EntityStore.clear();
        RequestContext.set(new RequestContext(7L, 1L));
        store(1L, 101L, 1010L, 20L, "1", DAY1);
        store(2L, 102L, 1050L, 30L, "1", DAY1);
        store(3L, 103L, 1060L, 40L, "1", DAY1);
    }

    /** Changed own team and type/team rows get new versions, a new row is added, a missing one is disabled. */
    @Test
    void buildsNewAndChangedVersions() {
        // boId 0 means the input is not tied to a stored business object; the test expects it to
        // update the type-1010 row, keeping id 1 and moving to team 21.
        TeamCoopRelBO own = bo(0L, 1010L, 21L);
        TeamCoopRelBO changed = bo(102L, 1050L, 31L);
        // Type 1070 has no seeded row, so it must come back as a new row with status "C".
        TeamCoopRelBO added = bo(0L, 1070L, 50L);
        Map<Long, java.util.List<TeamCoopRelBO>> input = new HashMap<>();
        input.put(10L, Arrays.asList(own, changed, added));

        HisVersionParamBo param = OrgTeamCoopRelService.getInstance().buildChangeHisParam(input, DAY2);

        assertEquals("haos_orgteamcooprel", param.getEntityNumber());
        Map<Long, DynamicObject> byType = Arrays.stream(param.getHisDyns())
            .collect(Collectors.toMap(d -> d.getLong("coopreltype.id"), Function.identity()));
        // Four rows are expected: the three seeded types plus 1070. Type 1060 is missing from the
        // input, so it returns as a disabled row ("0"). toMap throws on a repeated type, so this
        // also proves there is one row per relation type.
        assertEquals(4, byType.size());
        assertEquals(1L, byType.get(1010L).getLong("id"));
        assertEquals(21L, byType.get(1010L).getLong("cooporgteam.id"));
        assertEquals(DAY2, byType.get(1010L).getDate("bsed"));
        assertEquals(31L, byType.get(1050L).getLong("cooporgteam.id"));
        assertEquals("0", byType.get(1060L).getString("enable"));
        assertEquals("C", byType.get(1070L).getString("status"));
        assertEquals("2", byType.get(1070L).getString("initstatus"));
    }

    /** The repository reads current affiliations, other relation types, and the earliest future affiliation. */
    @Test
    void repositoryQueries() {
        TeamCoopRelRepository repository = TeamCoopRelRepository.getInstance();
        HashSet<Long> orgs = new HashSet<>(Collections.singletonList(10L));
        // Of the three seeded rows, one is read by loadAdCoopRel and two by the other query, so
        // the two queries split the seeded types between them.
        assertEquals(1, repository.loadAdCoopRel(orgs).length);
        assertEquals(2, repository.queryOriginalArray4EnabledCurrentVersionWithoutAdByOt("id", orgs).length);

        // store saves row 4 as current; it is then flipped to non-current and saved again, so it
        // only counts as a version starting on DAY2.
        DynamicObject future = store(4L, 101L, 1010L, 22L, "1", DAY2);
        future.set("iscurrentversion", "0");
        helper.saveOne(future);
        // Asked on DAY1, the lookup finds the version starting later, with team 22. Asked on DAY2,
        // nothing starts after that date, so the result is null.
        DynamicObject found = repository.queryAffiliationCoopRel(10L, DAY1);
        assertEquals(22L, found.getLong("cooporgteam"));
        assertNull(repository.queryAffiliationCoopRel(10L, DAY2));
    }

    /**
     * Every row belongs to org 10, is current and has an open-ended end date; it is saved before
     * being returned.
     */
    private DynamicObject store(long id, long boId, long type, long team, String enable, Date bsed) {
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("id", id);
        row.set("boid", boId);
        row.set("org", 10L);
        row.set("coopreltype", type);
        row.set("cooporgteam", team);
        row.set("enable", enable);
        row.set("bsed", bsed);
        row.set("bsled", new Date(4102358400000L));
        row.set("iscurrentversion", "1");
        row.set("datastatus", "1");
        row.set("initstatus", "2");
        helper.saveOne(row);
        return row;
    }

    /**
     * All inputs are for org 10, enabled and effective on DAY2; only the business object id,
     * relation type and team vary.
     */
    private static TeamCoopRelBO bo(long boId, long type, long team) {
        TeamCoopRelBO bo = new TeamCoopRelBO(10L, type, team, 0);
        bo.setBoId(boId);
        bo.setEnable("1");
        bo.setEffDate(DAY2);
        return bo;
    }
}
