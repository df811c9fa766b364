/*
 * Checks that ProjStrategyService forwards team ids to the hrcs strategy service through
 * DispatchServiceHelper, and that refused or missing answers do not raise. Each handler registered
 * by answer records "method=first argument" in calls. The final list therefore shows which calls
 * reached the remote side, and in what order.
 */
package kd.hr.haos.business.projectgroup;

import kd.bos.servicehelper.DispatchServiceHelper;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.projectgroup.service.ProjStrategyService;
import kd.hr.hbp.common.mservice.HRMServiceResult;

class ProjStrategyServiceTest {

    /**
     * JUnit builds a new test instance per test method by default, so this list starts empty each
     * time.
     */
    private final List<Object> calls = new ArrayList<>();

    @AfterEach
    void tearDown() {
        // Handlers are registered globally, so they are cleared after each test.
        DispatchServiceHelper.clear();
    }

    private void answer(String method, boolean success) {
        DispatchServiceHelper.register("hrcs", "IHRCSProjStrategyService", method, args -> {
            calls.add(method + "=" + args[0]);
            // A failed result carries the message "refused".
            return new HRMServiceResult(success, success ? null : "refused", null);
        });
    }

    @Test
    void callsRemoteStrategyServiceAndSwallowsFailures() {
        answer("addStrategyByProjectTeam", true);
        answer("disableStrategy", false);
        answer("updateStrategyByProjectTeam", true);
        DynamicObject team = new DynamicObject();
        team.set("id", 7L);
        DynamicObject parent = new DynamicObject();
        parent.set("id", 3L);
        team.set("parentorg", parent);

        ProjStrategyService.INSTANCE.addStrategy(Arrays.asList(1L, 2L));
        // An empty id list makes no remote call; calls holds only the [1, 2] call.
        ProjStrategyService.INSTANCE.addStrategy(Collections.emptyList());
        // Answered with a failure, yet the call is recorded and nothing is thrown.
        ProjStrategyService.INSTANCE.disableStrategy(Collections.singletonList(5L));
        // no handler: the null result is caught and only logged
        ProjStrategyService.INSTANCE.enableStrategy(Collections.singletonList(6L));
        // The parameter maps team 7 to projId and its parentorg 3 to projParentId.
        List<Map<String, Object>> param = ProjStrategyService.INSTANCE.getUpdateStrategyParam(new DynamicObject[]{team});
        ProjStrategyService.INSTANCE.updateStrategy(param);

        assertEquals(Arrays.asList("addStrategyByProjectTeam=[1, 2]", "disableStrategy=[5]",
                "updateStrategyByProjectTeam=[{projId=7, projParentId=3}]"), calls);
    }
}
