/*
 * Returns new long ids from the platform's ID.genLongId.
 */
package kd.hr.haos.business.util;

import kd.bos.id.ID;

/**
 * 生成不重复的数据 id（不访问数据表）
 */
public class IdCreator {

    public long getId() {
        return ID.genLongId();
    }
}
