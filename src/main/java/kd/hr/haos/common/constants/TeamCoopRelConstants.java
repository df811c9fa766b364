package kd.hr.haos.common.constants;

/**
 * Constants of the org/team cooperation relations (haos_orgteamcooprel).
 */
public class TeamCoopRelConstants {

    /**
     * Relation type "administrative affiliation" (an org team's own team).
     */
    public static final Long AFFILIATION_ID = 1010L;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private TeamCoopRelConstants() {
    }
}
