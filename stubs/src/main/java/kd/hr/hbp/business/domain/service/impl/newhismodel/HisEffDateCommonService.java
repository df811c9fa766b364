// Stand-in of the HR platform's history-model date service: the open end date of a version.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Calendar;
import java.util.Date;

public class HisEffDateCommonService {
    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    /** 2999-12-31 00:00 (local time), whatever the entity. */
    public Date getDate2999(String entityNumber) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
