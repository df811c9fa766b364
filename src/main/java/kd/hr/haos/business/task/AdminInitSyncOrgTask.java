/*
 * Syncs admin org detail records into base org data, one page at a time, inside a single
 * transaction. The records chosen are current versions that are enabled and have initstatus 2,
 * optionally limited to the init batch numbers passed in the parameters. The page size is read
 * from a config record. For each page, every record's id is replaced by its boid, and records
 * whose boid is already in the set from AdminOrgInitServiceHelper are dropped. The remaining
 * records go to the multi-threaded sync service. TimeLogger records a checkpoint after each stage.
 */
package kd.hr.haos.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService;
import kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminInitSyncOrgTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(AdminInitSyncOrgTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramInfo) throws KDException {
		// One transaction handle covers every page, so any throwable rolls back all pages
		// together.
		try(TXHandle h = TX.required()){
			try {
				logger.info("begin do execute");
				this.execute(paramInfo);
				logger.info("do execute success");
			}catch (Throwable t){
				h.markRollback();
				logger.error("do execute error",t);
				logger.error(t);
				// The error is rethrown after the rollback mark so the scheduler sees the run as
				// failed.
				throw t;
			}
		}
	}

	/**
	 * The config value must be a numeric string, since Integer.parseInt throws otherwise and fails
	 * the whole task.
	 */
	private int getPageSize(){

		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");

		DynamicObject dynamicObject = serviceHelper.queryOne(
				"value",
				new QFilter[]{new QFilter("number","=","OrgInitPageSIze")});

		return Integer.parseInt(dynamicObject.getString("value"));

	}

	private void execute(Map<String ,Object> paramInfo){

		TimeLogger timeLogger = TimeLogger.create();

		timeLogger.start();

		List<Long> batchList = new ArrayList<>();

		QFilter initBatchQFilter = null;

		// For example, "101; 102" becomes [101, 102], with trim handling the spaces. A non-numeric
		// piece throws, and a value that is not a String leaves batchList empty.
		Object initBatchNumber = paramInfo.get("initBatchNumber");

		if (initBatchNumber instanceof String) {

			String batchNumber = (String)initBatchNumber;

			String[] split = batchNumber.split(";");

			for (String sp : split) {
				batchList.add(Long.parseLong(sp.trim()));
			}

		}

		// With no batch numbers there is no batch filter, so every record matching the other three
		// filters is processed.
		if (!batchList.isEmpty()) {
			initBatchQFilter = new QFilter("initbatch", "in", batchList);
		}

		QFilter[] filters = new QFilter[]{
				new QFilter("iscurrentversion","=","1"),
				new QFilter("enable","=","1"),
				new QFilter("initstatus","=","2")
		};

		// The filters are copied into a list so the optional batch filter can be appended before
		// turning them back into an array.
		List<QFilter> qFilters = Arrays.stream(filters)
				.collect(Collectors.toList());

		if (initBatchQFilter != null) {
			qFilters.add(initBatchQFilter);
		}

		filters = qFilters.toArray(new QFilter[]{});

		logger.info("filters == {}", qFilters);

		int pageSize = this.getPageSize();

		timeLogger.check("pageSize ==== " + pageSize);

		HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");

		// The total count decides how many pages to load, and a count of 0 ends the run before the
		// page size is used.
		int count = orgDetailServiceHelper.count("haos_adminorgdetail",filters);

		if(count == 0){
			timeLogger.check("totalCount ====  0");
			return;
		}

		// For example, a count of 250 with a page size of 100 gives ceil(2.5) = 3 pages, with
		// indexes 0 to 2.
		int pageCount = (int)Math.ceil((double)count/(double)pageSize);

		DynamicObject[] dynamicObjects = null;

		timeLogger.check("pageCount === " + pageCount );

		for (int pageIndex = 0; pageIndex < pageCount; pageIndex++){

			timeLogger.check("pageIndex === " + pageIndex);

			// Sorting by id keeps the page boundaries consistent from one page index to the next.
			dynamicObjects = BusinessDataServiceHelper.load(
					"haos_adminorgdetail",
					"description,adminorgtype,parentorg,name,number,boid,enable",
					filters,
					"id",
					pageIndex,
					pageSize);

			timeLogger.check("orgDetailServiceHelper.query");

			Set<Long> orgIds = new HashSet<>();

			// Each record's id becomes its boid before the sync, and the boids are collected for
			// the lookup below.
			Stream.of(dynamicObjects).forEach(dynamicObject -> {
				dynamicObject.set("id",dynamicObject.getLong("boid"));
				orgIds.add(dynamicObject.getLong("boid"));
			});

			timeLogger.check("orgIds size"+orgIds.size());

			Set<Long> baseOrgIds = AdminOrgInitServiceHelper.getBaseOrgInfoMapById(orgIds);

			timeLogger.check("baseOrgIds size"+baseOrgIds.size());

			timeLogger.check("AdminOrgInitServiceHelper.getBaseOrgInfoMapById");

			// Records whose boid is already in baseOrgIds are left out, so only the rest are
			// added.
			List<DynamicObject> afterFilterOrgs = Stream.of(dynamicObjects).filter(
					dy -> !baseOrgIds.contains(dy.getLong("boid")))
					.collect(Collectors.toList());

			timeLogger.check("afterFilterOrgs size"+afterFilterOrgs.size());

			AdminOrgUnitSyncService.getInstance().syncAddBaseOrgMultiThread(
					afterFilterOrgs.toArray(new DynamicObject[0]));

			timeLogger.check("AdminOrgUnitSyncService.getInstance().syncAddBaseOrgMultiThread");

		}

	}

}
