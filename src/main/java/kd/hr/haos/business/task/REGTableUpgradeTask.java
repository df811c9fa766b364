/*
 * Supplies the inherited upgrade task with three source table names and sends its database access
 * through the "hr" route key.
 */
package kd.hr.haos.business.task;

public class REGTableUpgradeTask extends AbstractCreateUseRegUpgradeTask {


    @Override
    protected String[] originalTableNames() {
        return new String[]{"T_HAOS_PROJCHANGESCENE", "T_HAOS_PROJCHANGEREASON", "T_HBPM_ROLECHANGEREASON"};
    }

    @Override
    protected String dbRouteKey() {
        return "hr";
    }

}
