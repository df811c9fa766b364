/*
 * Exposes the fixed id of the platform org tree root as a long and holds no other state.
 */
package kd.hr.haos.common.util;

/**
 * 平台组织树根组织
 */
public class PlatformRootUtils {

    /** 平台根组织 id */
    private static final long ROOT_ID = 100000L;

    private PlatformRootUtils() {
    }

    public static long getLongRootIdOfPlatform() {
        return ROOT_ID;
    }
}
