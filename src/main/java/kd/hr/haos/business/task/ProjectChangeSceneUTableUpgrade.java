/*
 * Registers project change scene data in the use registration table. It first looks the
 * registration table up in KSQL_USERTABLES and stops with a log line when it is absent. It then
 * selects every row of the _U table, joined to its scene, that has no registration row for the
 * same data id and use org. It turns each row into one parameter array and batch-inserts them all
 * on the "hr" route.
 */
package kd.hr.haos.business.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 项目团队变动场景：使用组织表（_U）的数据升级到使用登记表（USEREG）
 */
public class ProjectChangeSceneUTableUpgrade {

    private static final Log LOG = LogFactory.getLog(ProjectChangeSceneUTableUpgrade.class);

    private static final String ROUTE = "hr";

    private static final String REG_TABLE = "T_HAOS_PROJCHANGESCENEUSEREG";

    private static final String TABLE_IS_EXISTED_SQL = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?";

    private static final String QUERY_SQL = "SELECT U.FDATAID, U.FUSEORGID, S.FCREATEORGID, S.FCTRLSTRATEGY"
            + " FROM T_HAOS_PROJCHANGESCENE_U U INNER JOIN T_HAOS_PROJCHANGESCENE S ON S.FID = U.FDATAID"
            + " WHERE NOT EXISTS (SELECT 1 FROM T_HAOS_PROJCHANGESCENEUSEREG R WHERE R.FDATAID = U.FDATAID AND R.FUSEORGID = U.FUSEORGID)";

    private static final String INSERT_SQL = "INSERT INTO T_HAOS_PROJCHANGESCENEUSEREG"
            + " (FUSEORGID, FDATAID, FCREATEORGID, FADMINORGID, FCTRLSTRATEGY, FISASSIGN, FASSIGNORGID, FMASTERID)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * 升级插件执行SQL后：把尚未登记的使用组织数据写入使用登记表；使用登记表不存在时不处理
     */
    public void afterExecuteSqlWithResult(String ver, String billId, String region, String sql) {
        // The lambda returns whether the lookup has any row, so the result is true only when a
        // table named REG_TABLE is listed.
        boolean regTableExisted = DB.query(DBRoute.of(ROUTE), TABLE_IS_EXISTED_SQL, new Object[]{REG_TABLE}, rs -> rs.next());
        if (!regTableExisted) {
            LOG.info("ProjectChangeSceneUTableUpgrade: {} not exists", REG_TABLE);
            return;
        }
        List<Object[]> params = DB.query(DBRoute.of(ROUTE), QUERY_SQL, null, rs -> {
            List<Object[]> rows = new ArrayList<>(16);
            while (rs.next()) {
                long dataId = rs.getLong("FDATAID");
                long useOrgId = rs.getLong("FUSEORGID");
                long createOrgId = rs.getLong("FCREATEORGID");
                // 使用组织不是创建组织时为分配所得
                boolean isAssign = useOrgId != createOrgId;
                // The value order must match the INSERT_SQL columns: use org, data id, create org,
                // the use org again as FADMINORGID, control strategy, assign flag, assign org, and
                // the data id again as FMASTERID.
                rows.add(new Object[]{useOrgId, dataId, createOrgId, useOrgId, rs.getString("FCTRLSTRATEGY"),
                        isAssign ? "1" : "0", isAssign ? createOrgId : 0L, dataId});
            }
            return rows;
        });
        LOG.info("ProjectChangeSceneUTableUpgrade: {} rows to register", params.size());
        // The batch insert is not called when no rows are pending.
        if (!params.isEmpty()) {
            HRDBUtil.executeBatch(DBRoute.of(ROUTE), INSERT_SQL, params);
        }
    }
}
