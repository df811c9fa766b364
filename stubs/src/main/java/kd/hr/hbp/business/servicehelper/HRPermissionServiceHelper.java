// Stand-in of the platform's HR permission service: a user may act on all orgs unless the start or a test sets a list.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class HRPermissionServiceHelper {

    private static final Map<Long, List<Long>> USER_ORGS = new ConcurrentHashMap<>();

    /** The orgs the user may act on for an app's entity. */
    public static AuthorizedOrgResult getUserAuthorizedOrgs(long userId, String appId, String entityNumber) {
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        List<Long> orgs = USER_ORGS.get(userId);
        result.setHasAllOrgPerm(orgs == null);
        if (orgs != null) {
            result.setHasPermOrgs(new ArrayList<>(orgs));
        }
        return result;
    }

    /** Stubs only: limits a user to the given orgs (null gives back all orgs). */
    public static void setUserOrgs(long userId, List<Long> orgIds) {
        if (orgIds == null) {
            USER_ORGS.remove(userId);
        } else {
            USER_ORGS.put(userId, new ArrayList<>(orgIds));
        }
    }
}
