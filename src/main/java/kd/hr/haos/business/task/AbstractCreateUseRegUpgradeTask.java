/*
 * Creates, for each table name a subclass supplies, a companion table whose name is the
 * upper-cased name plus "USEREG", then adds its indexes. Every companion table gets the same
 * columns and a primary key on (FDataID, FUseOrgID). The subclass also supplies the route key that
 * all DB calls use. A name is skipped if its derived table name does not start with "T_", if that
 * table already exists, or if creating it fails. Indexes are added only after that table's
 * creation succeeds. Once all names are processed, or when none are given, the task disables its
 * own job and schedule.
 */
package kd.hr.haos.business.task;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

@SuppressWarnings("all")
public abstract  class AbstractCreateUseRegUpgradeTask  extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AbstractCreateUseRegUpgradeTask.class);

    /**
     * The first %s is the table name and the second is the constraint name, for example
     * "T_HAOS_DEMOUSEREG" and "PK_HAOS_DEMOUSEREG".
     */
    private static final String CREATE_USE_REG_TABLE_SQL = "create table %s (" +
            "  FUseOrgID        bigint          not null," +
            "  FDataID          bigint          not null," +
            "  FCreateOrgID     bigint          null," +
            "  FAdminOrgID      bigint          null," +
            "  FCtrlStrategy    varchar(10)     null," +
            "  FIsAssign        char(1)         null," +
            "  FAssignOrgID     bigint          null," +
            "  FMASTERID          bigint          null," +
            "  constraint %s primary key (FDataID, FUseOrgID)" +
            " ) ";

    /**
     * The name is matched exactly as passed in, and execute always passes the upper-cased form.
     */
    private static final String TABLE_IS_EXISTED_SQL = "SELECT * FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s' ";

    /**
     * The index name fills two slots, the existence check and the CREATE INDEX, so running this
     * again leaves an existing index alone instead of failing.
     */
    private static final String CREATE_INDEX_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s (%s)";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        String[] originalNames = this.originalTableNames();
        // When there is nothing to upgrade, the task still disables itself so the scheduler does
        // not start it again.
        if( ArrayUtils.isEmpty(originalNames) ){
            disableTask();
            return;
        }

        for( String originalName: originalNames){
            if( StringUtils.isBlank( originalName ) ){
                continue;
            }

            // Locale.ROOT keeps the upper-casing free of locale-specific rules, for example
            // "t_haos_demo" always becomes "T_HAOS_DEMOUSEREG".
            String tableName =  originalName.toUpperCase(Locale.ROOT) +  "USEREG";
            // The prefix check matters because the next step removes the first two characters to
            // build the key and index names.
            if( !tableName.startsWith("T_") ){
                continue;
            }

            // For "T_HAOS_DEMOUSEREG" this gives "HAOS_DEMOUSEREG".
            String entityNameUp =  tableName.substring(2);
            // An existing table is skipped together with its indexes, so a rerun does not fail on
            // CREATE TABLE.
            if( this.tableIsExisted(tableName) ){
                continue;
            }
            String pkName = this.pkName(entityNameUp);
            // createTable has already logged the failure, and indexes are not attempted on a table
            // that was not created.
            if( !this.createTable(tableName, pkName) ){
                continue;
            }

            // Subclasses may override this, and an empty map means the new table gets no indexes.
            Map<String, List<String>>   colsOfIndexes = this.colsOfIndexes(entityNameUp);
            if( CollectionUtils.isEmpty(colsOfIndexes) ){
                continue;
            }

            for( Map.Entry<String, List<String>>  entry: colsOfIndexes.entrySet() ){

                String indexName = entry.getKey();
                List<String>   cols = entry.getValue();
                // Each list holds column specs such as "FDataID ASC", which are joined with commas
                // for the ON (...) clause.
                String colsDdl = Joiner.on(',').join(cols);

                // The result is ignored because a failed index is logged inside createIndex and
                // the loop goes on.
                this.createIndex(indexName, tableName, colsDdl);

            }

        }

        // The task is disabled even if some tables or indexes failed, so failed items are not
        // retried by the schedule.
        disableTask();
    }

    /**
     * The handler ResultSet::next returns true only if the catalog query yields at least one row.
     */
    private boolean tableIsExisted( String tableName ){

        String tableExistSql = String.format( TABLE_IS_EXISTED_SQL, tableName );

        return DB.query(DBRoute.of(dbRouteKey()), tableExistSql, null, ResultSet::next );

    }

    /**
     * Errors are caught and turned into false, so one bad table does not stop the others.
     */
    private  boolean createTable( String tableName, String pkName){

        String createTableSql = String.format( CREATE_USE_REG_TABLE_SQL, tableName, pkName );

        try{
            DB.execute( DBRoute.of(dbRouteKey() ), createTableSql, null );
            return true;
        }catch ( Exception ex ){
            LOGGER.error("Error when create table " + tableName, ex );
        }
        return false;

    }

    /**
     * Returns what DB.execute reports, or false after logging if the statement throws.
     */
    protected  boolean createIndex( String indexName, String tableName, String columns){

        String createIndexSql = String.format( CREATE_INDEX_SQL, indexName, indexName, tableName, columns);

        try{
            Boolean result =  DB.execute( DBRoute.of( this.dbRouteKey() ), createIndexSql, null  );
            return result.booleanValue();
        }catch ( Exception ex ){
            LOGGER.error("Error when create table " + tableName, ex );
        }
        return false;
    }

    /**
     * By default there are three single-column indexes, for example IDX_HAOS_DEMOUSEREG_1 on
     * FDataID, _2 on FCREATEORGID and _3 on FMASTERID.
     */
    protected Map<String, List<String>> colsOfIndexes(String entityNameUp){

        Map<String, List<String>> result = Maps.newHashMapWithExpectedSize(3);

        result.put("IDX_"+entityNameUp+"_1", Lists.newArrayList("FDataID ASC") );
        result.put("IDX_"+entityNameUp+"_2", Lists.newArrayList("FCREATEORGID ASC") );
        result.put("IDX_"+entityNameUp+"_3", Lists.newArrayList("FMASTERID ASC") );

        return result;
    }

    /**
     * For example, "HAOS_DEMOUSEREG" gives "PK_HAOS_DEMOUSEREG".
     */
    protected String pkName(String entityNameUp){
        return "PK_" + entityNameUp;
    }

    /**
     * Each entry is a base table name, and blank entries are ignored.
     */
    protected abstract String[] originalTableNames();

    /**
     * This key is used for every existence check, CREATE TABLE and CREATE INDEX.
     */
    protected abstract String dbRouteKey();

    /**
     * Looks up this task's own record through the inherited taskId, then disables both its job and
     * its schedule.
     */
    private void disableTask(){
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

}
