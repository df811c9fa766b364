package kd.hr.haos.common.constants.staff;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 人力编制常量
 */
public interface OrgStaffConstants {

    /**
     * 编制周期：月度（1010_S）
     */
    Long STAFF_CYCLE_MONTH = 1010L;

    /**
     * 编制周期：年度（1020_S）
     */
    Long STAFF_CYCLE_YEAR = 1020L;

    /**
     * 编制周期字段：年度、半年度、季度、月度，顺序与分录列一致
     */
    List<String> COMMON_CYCLE_FIELD = Collections.unmodifiableList(Arrays.asList("yearstaff",
            "halfyearstaff1", "halfyearstaff2",
            "quarterstaff1", "quarterstaff2", "quarterstaff3", "quarterstaff4",
            "monthstaff1", "monthstaff2", "monthstaff3", "monthstaff4", "monthstaff5", "monthstaff6",
            "monthstaff7", "monthstaff8", "monthstaff9", "monthstaff10", "monthstaff11", "monthstaff12"));
}
