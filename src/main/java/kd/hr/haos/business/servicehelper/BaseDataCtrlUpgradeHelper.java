/*
 * Adds missing use-org rows for a fixed list of base-data tables. For records whose control
 * strategy is "5" and whose use org reads as 0, it inserts the creating org as use org into the
 * table's "_U" companion.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 基础资料单据内码保护升级工具
 */
public class BaseDataCtrlUpgradeHelper {

    public void upgrade() {
        //基础资料表
        List<String> needUpdateDataBaseUseOrgTableList = Arrays.asList("t_haos_adminorgtype",
                "t_haos_adminorgfunction", "t_haos_changescene", "t_haos_companytype",
                "t_haos_departmenttype", "t_haos_orgchangereason", "t_haos_safelevel", "t_haos_adminorglayer",
                "t_haos_teamcoopreltype", "t_haos_safetype");

        for (String tableName : needUpdateDataBaseUseOrgTableList) {
            updateDataBaseUseOrgId(tableName);
        }

    }

    /**
     * 更新创建组织排他的基础资料可用组织数据
     */
    private void updateDataBaseUseOrgId(String tableName) {
        //查询基础资料表数据
        String sql = "SELECT FID,A.FCREATEORGID FCREATEORGID,FCTRLSTRATEGY,FDATAID,B.FUSEORGID FUSEORGID FROM " + tableName + " A LEFT JOIN " + tableName + "_U B ON FID = FDATAID WHERE 1 = 1";
        List<Object[]> needInsertUParamList = new ArrayList<>();
        // The left join keeps records with no _U row, so they can be found here.
        try (DataSet dataSet = HRDBUtil.queryDataSet("updateDataBaseUseOrg." + tableName, DBRoute.of("hr"), sql, null)) {
            for (Row next : dataSet) {
                if ("5".equals(next.getString("FCTRLSTRATEGY"))) { //创建组织排他
                    // Records passing both checks are queued as (data id, creating org) pairs.
                    if (next.getLong("FUSEORGID") == 0L) { //使用组织为空
                        needInsertUParamList.add(new Object[]{next.getLong("FID"), next.getLong("FCREATEORGID")});
                    }
                }
            }
        }
        //插入基础资料表（基础资料）_U表
        if (!needInsertUParamList.isEmpty()) {
            // One batch insert per table, run only when at least one record was collected.
            String insertSql = "INSERT INTO " + tableName + "_U (FDATAID,FUSEORGID) VALUES (?,?)";
            HRDBUtil.executeBatch(DBRoute.of("hr"), insertSql, needInsertUParamList);
        }
    }
}
