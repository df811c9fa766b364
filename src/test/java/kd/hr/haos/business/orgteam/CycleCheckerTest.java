/*
 * Checks that CycleChecker finds cycles among pairs of ids: over all pairs, within each relation
 * type when types are given, and only through the ids listed when a list is passed.
 */
package kd.hr.haos.business.orgteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.business.service.orgteam.CycleChecker;
import kd.hr.haos.common.model.cascade.CycleCheckBo;
import kd.hr.haos.common.model.cascade.CycleCheckBoWithType;
import kd.hr.haos.common.model.cascade.CycleCheckResult;
import kd.hr.haos.common.model.cascade.CycleCheckResultWithType;

class CycleCheckerTest {

    @Test
    void findsCyclePlainAndPerRelationType() {
        // 1 and 2 point at each other, giving one cycle of two members. The chain 3 to 4 ends at
        // null, so it adds no cycle.
        CycleCheckResult plain = new CycleChecker().check(Arrays.asList(new CycleCheckBo(1L, 2L),
            new CycleCheckBo(2L, 1L), new CycleCheckBo(3L, 4L), new CycleCheckBo(4L, null)));
        assertEquals(1, plain.getCycleList().size());
        assertEquals(2, plain.getCycleList().get(0).size());

        // 1->2 under type 10 and 2->1 under type 20: no cycle inside one type; 5<->6 under type 20 is one
        List<CycleCheckResultWithType> typed = new CycleChecker().checkWithType(Arrays.asList(
            new CycleCheckBoWithType(1L, 2L, 10L), new CycleCheckBoWithType(2L, 1L, 20L),
            new CycleCheckBoWithType(5L, 6L, 20L), new CycleCheckBoWithType(6L, 5L, 20L)), Arrays.asList(1L, 2L, 5L));
        // Only type 20 holds a cycle (5 and 6), so exactly the type-20 result reports one.
        for (CycleCheckResultWithType result : typed) {
            assertEquals(result.getRelTypeId() == 20L, result.getCycleCheckResult().isHasCycle());
        }
        // The same 5–6 loop counts only when a listed id is part of it: 7 is not, but 6 is.
        assertFalse(new CycleChecker().check(Arrays.asList(new CycleCheckBo(5L, 6L), new CycleCheckBo(6L, 5L)),
            Collections.singletonList(7L)).isHasCycle());
        assertTrue(new CycleChecker().check(Arrays.asList(new CycleCheckBo(5L, 6L), new CycleCheckBo(6L, 5L)),
            Collections.singletonList(6L)).isHasCycle());
    }
}
