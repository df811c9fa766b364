/*
 * Builds staffing records for people whose HR data changed. It pages person ids from the hrpi
 * service, or takes a fixed id list, then fetches each person's assignment rows and every
 * configured dimension entity, and turns them into haos_orgpersonstaffinfo objects. Assignment
 * rows become the base period records, and employee rows add the labor relation type. split() then
 * walks the other entities in turn: dated dimensions cut each record at their date boundaries, and
 * undated dimensions stamp every record from one row. The caches splitDimensionInfo and
 * nosplitDimensionInfo are filled while the request parameters are built, so that build must run
 * before split() reads them. Paging state lives in the shared syncHelperBo, whose last id moves
 * forward after each page.
 */
package kd.hr.haos.business.service.staff.bean;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 员工多个任职记录拆分
 */
public class EmpposorgrelSplitBO implements OrgStaffConstants{
	
	private static final Log LOGGER = LogFactory.getLog(EmpposorgrelSplitBO.class);
	/**
	 * Entity type of every output object, loaded once at class initialization and shared by all
	 * instances.
	 */
	private static MainEntityType orgPersonStaffInfoMainEntityType = MetadataServiceHelper.getDataEntityType("haos_orgpersonstaffinfo"); 
	private StaffSyncPersonInfoHelperBo syncHelperBo;
	/**
	 * Sent as orgId in the paged person-id query.
	 */
	private List<Long> useOrgIdList;
	/**
	 * Dimensions flagged by isByposorgrestaff, whose rows carry their own start and end dates and
	 * so cut the assignment periods.
	 */
	private List<DynamicStaffDimensionVO> needSplitDimensionList;
	private List<DynamicStaffDimensionVO> needNotSplitDimensionList;
	/**
	 * Keyed by dimension entity name; each value is the same request map sent for that entity,
	 * holding the key field, the date field names and staffdimension, which split() uses to locate
	 * them in each row.
	 */
	private Map<String, Map<String, Object>> splitDimensionInfo = new HashMap<>(16);
	/**
	 * Same shape as splitDimensionInfo but for undated dimensions, where split() only needs fields
	 * and staffdimension.
	 */
	private Map<String, Map<String, Object>> nosplitDimensionInfo = new HashMap<>(16);
	/**
	 * A null list selects paged sync through syncHelperBo, and a non-null list processes exactly
	 * these people in one pass.
	 */
	private List<Long> personIdForRevisi; //需要修复的人员列表
	/**
	 * Number of person ids the last page returned; it stays 0 when no paged query has run.
	 */
	private int pageCount = 0;
	//人力云工作台，同步配置的行政组织字段
	private String staffAdminorgKye;
	
	/**
	 * The initialization order matters. The admin org key must be read before any request map is
	 * built, and both dimension lists must exist before buildInvokePersonInfoByPersonIdParam
	 * iterates them.
	 */
	public EmpposorgrelSplitBO(StaffSyncPersonInfoHelperBo syncHelperBo,
			List<Long> useOrgIdList, List<Long> personIdList) {
		this.syncHelperBo = syncHelperBo;
		this.useOrgIdList = useOrgIdList;
		this.personIdForRevisi = personIdList;
		this.initStaffAdminorgKye();
		this.initDynamicStaffDimensionInfo();
	}

	/**
	 * Reads the configured admin org field for staffing from t_hpfs_devconfig under key
	 * staff_adminorg. When no row exists or the value is empty, the default "adminorg" stays.
	 */
	private void initStaffAdminorgKye() {
		staffAdminorgKye = "adminorg";
		String selectSql = "select fbusinessvalue from t_hpfs_devconfig where fbusinesskey = ?";
		// The lambda returns the first row's value, or an empty string when the query finds no
		// row, so orgKey is never taken from a second row.
		String orgKey = HRDBUtil.query(new DBRoute("hr"), selectSql, new Object[] {"staff_adminorg"}, rs ->{
			if (rs.next()) {
                return rs.getString("fbusinessvalue");
            }
			return "";
		});
		if (!HRStringUtils.isEmpty(orgKey)) {
			staffAdminorgKye = orgKey;
		}
	}
	
	private void initDynamicStaffDimensionInfo() {
		//映射关系
		final DynamicObject[] dimensionInfo = StaffDimensionRepository.getInstance().listAllDimension();
		// Groups every configured dimension by its isByposorgrestaff flag. getOrDefault turns a
		// missing group into an empty list, so the later forEach calls never see null.
		final Map<Boolean, List<DynamicStaffDimensionVO>> dimensionGroupByByposorgrestaff = Arrays.stream(dimensionInfo)
				.map(temp -> new DynamicStaffDimensionVO(temp))
				.collect(Collectors.groupingBy(temp -> temp.isByposorgrestaff()));
		
		//不需要拆分的信息维度
		needNotSplitDimensionList = dimensionGroupByByposorgrestaff.getOrDefault(Boolean.FALSE, Lists.newArrayList());
		//需要拆分的信息维度
		needSplitDimensionList = dimensionGroupByByposorgrestaff.getOrDefault(Boolean.TRUE, Lists.newArrayList());
	}
	
	/**
	 * 根据快照时间，查询那些有数据变化的人
	 * @return
	 */
    private Map<String, Object> buildInvokeParam() {
		// Query window and paging cursor all come from syncHelperBo, so the caller controls the
		// page by updating that helper between calls.
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("orgId", useOrgIdList);
		paramMap.put("startdate", syncHelperBo.getStart());
		paramMap.put("enddate", syncHelperBo.getEnd());
		// Ids returned are expected beyond this cursor; genStaffDimensionInfo() advances it to the
		// page maximum afterwards.
		paramMap.put("maxPersonId", syncHelperBo.getLastId());
		paramMap.put("top", syncHelperBo.getPage());
		return paramMap;
    }
    
    /**
     * HRPI根据入参，获取有信息变化的人员ID列表
     * @return
     */
    private Set<Long> getPersonId() {
	    final Map<String, Object> paramMap = buildInvokeParam();
	    LOGGER.info("start sync staff info getpersonId : {}", paramMap.toString());
	    HrApiResponse<Set<Long>> result = null;
	    // The null and failure checks throw inside the try, so they are also caught below and
	    // rewrapped as a new KDException that carries only the message.
	    try {
	    	result = (HrApiResponse<Set<Long>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
		            "getPersonIdByOrgIds", new Object[]{paramMap});
		    if (result == null) {
		    	LOGGER.info("end_getpersonId_result is null");
		    	throw new KDException(new ErrorCode("genStaffDimensionInfoError", "getpersonId_result empty"));
		    }
		    if (!result.isSuccess()) {
		    	LOGGER.info("end getpersonId_result errmsg : {}", result.getErrorMessage());
	        	throw new KDException(new ErrorCode("genStaffDimensionInfoError", result.getErrorMessage()));
		    }
		    // Records the page size so the caller can read it through getPageCount.
		    pageCount = result.getData().size();
	    } catch (Exception exception) {
	    	LOGGER.error("sync staff info getpersonId error", exception);
	        throw new KDException(new ErrorCode("genStaffDimensionInfoError", exception.getMessage()));
	    }
	    return result.getData();
    }
    
    /**
     * 正常同步逻辑匹配
     * @return
     */
    private List<StaffDimensionPersonVO> genStaffDimensionInfo() {
    	//获取人员信息变动的人员ID
	    Set<Long> personIds = getPersonId();
	    // An empty page leaves lastId unchanged; otherwise it becomes the largest id, for example
	    // ids {7, 42, 19} set it to 42.
	    if (personIds.size() > 0) {
		    Long maxPersonId = personIds.stream().max(Long::compareTo).get();
		    syncHelperBo.setLastId(maxPersonId);
	    }
	    // Delegates to the set-based overload, which returns an empty list for an empty set
	    // without a second remote call.
	    return this.genStaffDimensionInfo(personIds);
    }
    
    /**
     * 信息维度匹配逻辑
     * @param personIds
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	private List<StaffDimensionPersonVO> genStaffDimensionInfo(Set<Long> personIds) {
    	final List<StaffDimensionPersonVO> finalToSplitStaffDimensionList = new ArrayList<>(16);
    	// An empty person set returns before any request is built, so the dimension caches are not
    	// touched.
    	if (CollectionUtils.isEmpty(personIds)) {
    		return finalToSplitStaffDimensionList;
    	}
    	// Building this map also fills splitDimensionInfo and nosplitDimensionInfo, which split()
    	// reads below.
    	final Map<String, Object> param = buildInvokePersonInfoByPersonIdParam(personIds);
    	try {
    		LOGGER.info("start sync staff info genStaffDimensionInfo : {}", param.toString());
    		// One call returns, per person id, a map from entity name to that entity's row list
    		// for the requested window.
    		HrApiResponse<Map<Long, Object>> result = (HrApiResponse<Map<Long, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
    				"personInfoByPersonId", new Object[] {param});
    		if (result == null) {
    			LOGGER.info("end genStaffDimensionInfo result is empty");
    			throw new KDException(new ErrorCode("genStaffDimensionInfoError", ""));
    		}
    		if (!result.isSuccess()) {
    			LOGGER.info("end getpersonId result wrong : {}", result.getErrorMessage());
    			throw new KDException(new ErrorCode("genStaffDimensionInfoError", ""));
    		}
    		
    		final Map<Long, Object> data = result.getData();
    		// Each person is handled on its own: assignment rows form the base records, then
    		// split() cuts them against that person's dimension rows.
    		data.forEach((personId, map) -> {
    			LOGGER.info("split start personid_{}", personId);
    			List<StaffDimensionPersonVO> staffDimensionToSplit = this.buildStaffDimensionEveryPerson(personId, map);
    			LOGGER.info("tosplitdata personid_{}, result {}", personId, staffDimensionToSplit.stream().map(StaffDimensionPersonVO::toString).collect(Collectors.toList()));
    			List<StaffDimensionPersonVO> split = this.split(staffDimensionToSplit, (Map<String, Object>)map);
    			finalToSplitStaffDimensionList.addAll(split);
    			LOGGER.info("split end personid_{}, result {}", personId, split.stream().map(StaffDimensionPersonVO::toString).collect(Collectors.toList()));
    		});
    		return finalToSplitStaffDimensionList;
    	} catch (Exception exp) {
    		LOGGER.error("sync staff info genStaffDimensionInfo error", exp);
    		throw new KDException(exp, new ErrorCode("genStaffDimensionInfoError", exp.getMessage()));
    	}
    }
    
    /**
     * Public entry point. It chooses paged or fixed-set processing, then maps each period record
     * onto a new staffing object with a preallocated id.
     */
    public List<DynamicObject> genStaffDimensionDy() {
    	List<Long> personIdForRevisi = this.getPersonIdForRevisi();
    	final List<StaffDimensionPersonVO> staffDimensionPersonVOS;
    	// A null revision list means normal paged sync, which also advances syncHelperBo's cursor.
    	if (personIdForRevisi == null) {
    		staffDimensionPersonVOS = this.genStaffDimensionInfo();
    	} else {
			staffDimensionPersonVOS = this.genStaffDimensionInfo(new HashSet<Long>(personIdForRevisi));
		}
        final List<DynamicObject> staffDimensionDys = new ArrayList<>(staffDimensionPersonVOS.size());
        // Allocates one id per record up front. The index below only advances for records that are
        // kept, so skipped records leave their ids unused.
        final long[] ids = ORM.create().genLongIds("haos_orgpersonstaffinfo", staffDimensionPersonVOS.size());
        int index = 0;
        for (StaffDimensionPersonVO temp : staffDimensionPersonVOS) {
            DynamicObject staffDimensionDy = new DynamicObject(orgPersonStaffInfoMainEntityType);
            // A record lacking the person, the depemp key or the admin org id is dropped, since 0
            // is what getDynamicPkId returns for an absent value.
            if (isLongEmpty(temp.getPersonId()) || isLongEmpty(temp.getOrgpersonId()) || isLongEmpty(temp.getOrgteamId())) {
                continue;
            }
            staffDimensionDy.set("id", ids[index++]);
            staffDimensionDy.set("person", temp.getPersonId());
            staffDimensionDy.set("orgperson", temp.getOrgpersonId());
            staffDimensionDy.set("orgteam", temp.getOrgteamId());
            staffDimensionDy.set("dutyworkrole", temp.getDutyworkroleId());
            staffDimensionDy.set("job", temp.getJobId());
            staffDimensionDy.set("laborreltype", temp.getLaborreltype());
            staffDimensionDy.set("effdt", temp.getStartdate());
            staffDimensionDy.set("leffdt", temp.getEnddate());
            // Status is derived from the end date, "1" while it is still in the future.
            staffDimensionDy.set("status", this.getStatusByLeffdt(temp.getEnddate()));
            // 扩展字段
            setExtendDimensionValue(staffDimensionDy, DynamicDimensionEnum.basicData1.getDimenSionIdentity(), temp.getBasicdata1());
            // Each extended value is written only when the entity type declares the matching
            // property; see setExtendDimensionValue.
            setExtendDimensionValue(staffDimensionDy, DynamicDimensionEnum.basicData2.getDimenSionIdentity(), temp.getBasicdata2());
            setExtendDimensionValue(staffDimensionDy, DynamicDimensionEnum.basicData3.getDimenSionIdentity(), temp.getBasicdata3());
            setExtendDimensionValue(staffDimensionDy, DynamicDimensionEnum.basicData4.getDimenSionIdentity(), temp.getBasicdata4());
            setExtendDimensionValue(staffDimensionDy, DynamicDimensionEnum.basicData5.getDimenSionIdentity(), temp.getBasicdata5());
            staffDimensionDys.add(staffDimensionDy);
        }
    	return staffDimensionDys;
    }
    
	/**
	 * 按员工任职记录日期，将信息维度进行拆分
	 * @param staffDimensionToSplit
	 * @param datas
	 * @return
	 */
    @SuppressWarnings({"rawtypes", "unchecked"})
	private List<StaffDimensionPersonVO> split(List<StaffDimensionPersonVO> staffDimensionToSplit, Map<String, Object> datas) {
		// Holds the records produced by the entity just processed; the next entity starts from its
		// valid members.
		final Set<StaffDimensionPersonVO> staffDimensionPersonVOS = new HashSet<StaffDimensionPersonVO>(16);
    	datas.forEach((entityname, map) -> {

    		//排除人力云组织人员信息对象
    		if (entityname.equals("hrpi_employee")) {
    			// Employee rows were already consumed by buildStaffDimensionEveryPerson.
    			return;
    		}
    		final List<StaffDimensionPersonVO> tempList = new ArrayList<>(16);
    		// When the set is empty, either because this is the first entity or because the
    		// previous one produced nothing, processing restarts from the base assignment records.
    		if (staffDimensionPersonVOS.isEmpty()) {
    			tempList.addAll(staffDimensionToSplit);
    		} else {
    			tempList.addAll(
    					staffDimensionPersonVOS.stream()
    					.filter(temp -> !temp.getStartdate().after(temp.getEnddate()) && !temp.isInvalid())
    					.collect(Collectors.toList())
    					);
    		}
    		// Cleared so this entity's output replaces the previous generation of records.
    		staffDimensionPersonVOS.clear();
    		
    		//需要拆分的信息维度配置
    		final Map<String, Object> splitInfo = splitDimensionInfo.get(entityname);
    		final List<Map<String, Object>> dimensionMaps = (List<Map<String, Object>>)map;
    		// An entity absent from the split cache is either undated or, like hrpi_empposorgrel
    		// itself, never registered.
    		if (splitInfo == null) {
    			//不需要拆分的信息维度
    			final Map<String, Object> cacheInfo = nosplitDimensionInfo.get(entityname);
    			// An entity in neither cache passes its records through unchanged.
    			if (cacheInfo == null) {
    				staffDimensionPersonVOS.addAll(tempList);
    				LOGGER.info("cacheinfo is null entityName:{}", entityname);
    				LOGGER.info("cacheinfo is null nosplitDimensionInfo:{}", nosplitDimensionInfo.toString());
    				LOGGER.info("cacheinfo is null splitDimensionInfo:{}", splitDimensionInfo.toString());
    				return;
    			}
    			final String fields = (String)cacheInfo.get("fields");
    			final String staffdimension = (String)cacheInfo.get("staffdimension");
    			// Non-split dimensions use only the first row for every record; a person with no
    			// rows keeps the records unchanged.
    			if (dimensionMaps.isEmpty()) {
    				staffDimensionPersonVOS.addAll(tempList);
    				return;
    			}
    			final Map<String, Object> dimensionMap = dimensionMaps.get(0);
    			tempList.forEach(temp -> {
    				Map<String, Consumer<Long>> setDimensionMap = temp.getSetDimensionMap();
    				// The consumer registered under staffdimension sets that dimension's key on
    				// the record; every record gets the same first-row key.
    				setDimensionMap.get(staffdimension).accept(getDynamicPkId(dimensionMap.get(fields)));
    			});
    			staffDimensionPersonVOS.addAll(tempList);
    			return;
    		}
    		//需要拆分的信息维度
    		//信息维度生效日期字段
    		final String dimensionStartDateIdentity = (String)splitInfo.get("startdate");
    		//信息维度结束日期字段
    		final String dimensionEndDateIdentity = (String)splitInfo.get("enddate");
    		//信息维度主键ID字段
    		final String fields = (String)splitInfo.get("fields");
    		final String staffdimension = (String)splitInfo.get("staffdimension");
    		// Records are sorted by start so that a row whose start was advanced by one record can
    		// still match the next, later record.
    		tempList.sort(Comparator.comparing(StaffDimensionPersonVO::getStartdate));
    		//过滤重复数据(如果存在重复数据，保留同一生效日期中，结束日期最大的那一条数据)
    		this.removeRepeateData(dimensionMaps, dimensionStartDateIdentity, dimensionEndDateIdentity);
    		//按信息维度生效日期，时间顺序排序
    		dimensionMaps.sort(Comparator.comparing(o -> (Comparable) o.get(dimensionStartDateIdentity)));
    		logExtendTimeDimData(staffDimensionToSplit, dimensionMaps, dimensionStartDateIdentity, dimensionEndDateIdentity, fields, staffdimension);
    		for (StaffDimensionPersonVO staffDimensionPersonVO : tempList) {
    			// getStartdate is reread on every row, so a start advanced by cases 1 or 2 is what
    			// the next row compares against.
    			for (Map<String, Object> dimensionMap : dimensionMaps) {
    				final Date startdate = staffDimensionPersonVO.getStartdate();
    				final Date enddate = staffDimensionPersonVO.getEnddate();
    				final Date dimensionStartDate = (Date)dimensionMap.get(dimensionStartDateIdentity);
    				final Date dimensionEndDate = (Date)dimensionMap.get(dimensionEndDateIdentity);
    				// finishFlag marks a row fully used by an earlier record; together with the
    				// end-before-start test, such rows are skipped.
    				final boolean finishFlag = (boolean)dimensionMap.getOrDefault("finishFlag", false);
    				//任职记录的时间小于维度结束日期，且上一条信息维度，没有处理过
    				if (!finishFlag && !dimensionEndDate.before(startdate)) {
    					// Case 1, the row lies within the record. Record days 1 to 100 and row
    					// days 20 to 40 give pieces 1 to 19 and 20 to 40 carrying the row's key,
    					// and the record continues from day 41. A row starting on day 1 yields a
    					// first piece of 1 to 0, which the final filter drops.
    					if (startdate.compareTo(dimensionStartDate) <= 0 && enddate.compareTo(dimensionEndDate) >= 0) {
    						//任职记录包含信息维度
    						final StaffDimensionPersonVO first = staffDimensionPersonVO.copy(startdate, getTragetDate(dimensionStartDate, -1));
    						final StaffDimensionPersonVO second = staffDimensionPersonVO.copy(dimensionStartDate, dimensionEndDate, staffdimension, getDynamicPkId(dimensionMap.get(fields)));
    						staffDimensionPersonVO.setStartdate(getTragetDate(dimensionEndDate, 1));
    						staffDimensionPersonVOS.add(first);
    						staffDimensionPersonVOS.add(second);
    						dimensionMap.put("finishFlag", true);
    					} else if (startdate.compareTo(dimensionStartDate) >= 0 && enddate.compareTo(dimensionEndDate) >= 0 && dimensionEndDate.compareTo(startdate) >= 0) {
    						//任职记录日期比信息维度日期要大, 而且信息维度与 生效时间在任职记录日期内
    						final StaffDimensionPersonVO first = staffDimensionPersonVO.copy(startdate, dimensionEndDate, staffdimension, getDynamicPkId(dimensionMap.get(fields)));
    						staffDimensionPersonVO.setStartdate(getTragetDate(dimensionEndDate, 1));
    						staffDimensionPersonVOS.add(first);
    						dimensionMap.put("finishFlag", true);
    					} else if (startdate.compareTo(dimensionStartDate) <= 0 && enddate.compareTo(dimensionEndDate) <= 0 && enddate.compareTo(dimensionStartDate) >= 0) {
    						//信息维度 生效时间在 任职记录中
    						final StaffDimensionPersonVO first = staffDimensionPersonVO.copy(startdate, getTragetDate(dimensionStartDate, -1));
    						final StaffDimensionPersonVO second = staffDimensionPersonVO.copy(dimensionStartDate, enddate, staffdimension, getDynamicPkId(dimensionMap.get(fields)));
    						staffDimensionPersonVOS.add(first);
    						staffDimensionPersonVOS.add(second);
    						// Moves the row's start to day 31 in the example, so the remainder can
    						// cover the next record. The record itself is marked invalid and the
    						// row loop stops.
    						dimensionMap.put(dimensionStartDateIdentity, getTragetDate(enddate, 1));
    						staffDimensionPersonVO.setInvalid(true);
    						break;
    					} else if (startdate.compareTo(dimensionStartDate) >= 0 && enddate.compareTo(dimensionEndDate) <= 0) {
    						//任职记录在 信息维度中
    						final StaffDimensionPersonVO first = staffDimensionPersonVO.copy(startdate, enddate, staffdimension, getDynamicPkId(dimensionMap.get(fields)));
    						staffDimensionPersonVOS.add(first);
    						dimensionMap.put(dimensionStartDateIdentity, getTragetDate(enddate, 1));
    						staffDimensionPersonVO.setInvalid(true);
    						break;
    					} else {
    						// No overlap case applies, for example a row starting after the record
    						// ends, so the record is kept as it stands.
    						staffDimensionPersonVOS.add(staffDimensionPersonVO);
    					}
    				}
    			}
    			// Adds what remains of the record, which is the tail after cases 1 and 2, or an
    			// invalid marker that the filters discard.
    			staffDimensionPersonVOS.add(staffDimensionPersonVO);
    		}
    	});
    	// Drops records whose start passed their end, which happens when rows consumed them
    	// completely, and records invalidated by cases 3 and 4.
    	return staffDimensionPersonVOS.stream().filter(temp -> !temp.getStartdate().after(temp.getEnddate()) && !temp.isInvalid()).collect(Collectors.toList());
    }
    
    /**
     * Turns the hrpi_empposorgrel rows into base records and indexes them by employee id, so the
     * employee rows can then set the labor relation type on all records of that employee.
     */
    @SuppressWarnings("unchecked")
	private List<StaffDimensionPersonVO> buildStaffDimensionEveryPerson(Long personId, Object map) {
    	final List<StaffDimensionPersonVO> tempList = new ArrayList<>(16);
    	final Map<String, List<StaffDimensionPersonVO>> employeeIdKeyMap = new HashMap<String, List<StaffDimensionPersonVO>>(16);
    	final Map<String, Object> entityNameKeyMap = (Map<String, Object>)map;
    	final List<Map<String, Object>> empposorgrel = (List<Map<String, Object>>)entityNameKeyMap.get("hrpi_empposorgrel");
    	if (empposorgrel == null) {
    		return tempList;
    	}
		// Duplicate assignments with the same start are reduced to the one with the latest end
		// before any record is built.
		removeRepeateData(empposorgrel, "startdate", "enddate");
    	empposorgrel.forEach(temp -> {
    		this.buildStaffDimensionByEmpposorgrel(tempList, personId, temp, employeeIdKeyMap);
    	});
    	
    	// With no employee rows, the records keep the laborreltype of 0 given at construction.
    	final List<Map<String, Object>> employee = (List<Map<String, Object>>)entityNameKeyMap.get("hrpi_employee");
    	if (employee == null) {
    		return tempList;
    	}
    	employee.forEach(temp -> {
    		// Matched against the string form of the employee key used when indexing.
    		final String employeeid = String.valueOf(temp.get("id"));
    		final List<StaffDimensionPersonVO> employeeDy = employeeIdKeyMap.get(employeeid);
    		//人力云组织信息没有人员信息
    		if (employeeDy == null) {
    			return;
    		}
    		this.buildStaffDimensionByEmployee(employeeDy, temp);
    	});
    	return tempList;
    }
    
    /**
     * Rewrites the list in place, keeping one row per start value: among rows sharing a start, the
     * one with the greatest end. For example, ends day 30 and day 90 keep the day-90 row. The
     * resulting order follows HashMap iteration, so callers sort afterwards, and groupingBy
     * rejects a null start value.
     */
    private static void removeRepeateData(List<Map<String, Object>> list, String startKey, String endKey) {
		Map<Object, List<Map<String, Object>>> dateMap = list.stream().collect(Collectors.groupingBy((map) -> {
			return map.get(startKey);
		}));
		list.clear();
		dateMap.forEach((startdate, dataList) -> {
			if (dataList.size() > 1) {
				//大于一条的时候,筛选出结束日期最大的那一条
				dataList.sort(Comparator.comparing((map) -> {
					return (Comparable) map.get(endKey);
				}));
				Map<String, Object> data = dataList.get(dataList.size() - 1);
				dataList.clear();
				dataList.add(data);
			}
			list.addAll(dataList);
		});
	}
    
    /**
     * 根据任职记录进行赋值
     * @param staffdimensionInfo 
     * @param personId
     * @param dimensionInfo
     * @param employeeIdKeyMap
     */
    private void buildStaffDimensionByEmpposorgrel(List<StaffDimensionPersonVO> staffdimensionInfo, Long personId, Map<String, Object> dimensionInfo, Map<String, List<StaffDimensionPersonVO>> employeeIdKeyMap) {
    	// Argument order is person, depemp key, admin org id, position, job, start, end, employee
    	// key, then 0 for laborreltype, which buildStaffDimensionByEmployee sets later.
    	final StaffDimensionPersonVO staffDimensionPersonVO = new StaffDimensionPersonVO(
    			personId, 
    			getDynamicPkId(dimensionInfo.get("depemp")), 
    			Long.valueOf(getStaffAdminorgValue(dimensionInfo)), 
    			getDynamicPkId(dimensionInfo.get("position")), 
    			getDynamicPkId(dimensionInfo.get("job")), 
    			(Date)dimensionInfo.get("startdate"), 
    			(Date)dimensionInfo.get("enddate"),
    			getDynamicPkId(dimensionInfo.get("employee")),
    			0L);
    	final String employeeId = String.valueOf(getDynamicPkId(dimensionInfo.get("employee")));
    	List<StaffDimensionPersonVO> employeeDimensionVOList = employeeIdKeyMap.get(employeeId);
    	if (employeeDimensionVOList == null) {
    		employeeDimensionVOList = new ArrayList<StaffDimensionPersonVO>();
    		
    	}
    	employeeDimensionVOList.add(staffDimensionPersonVO);
    	// putIfAbsent stores a newly created list; an existing list was already mutated by the add
    	// above.
    	employeeIdKeyMap.putIfAbsent(employeeId, employeeDimensionVOList);
    	staffdimensionInfo.add(staffDimensionPersonVO);
    }
    
    /**
     * A custom admin org field that is empty on a row falls back to the standard adminorg field;
     * with the default key the id is returned as is.
     */
    private long getStaffAdminorgValue(Map<String, Object> dimensionInfo) {
    	long id = getDynamicPkId(dimensionInfo.get(staffAdminorgKye));
    	if (!HRStringUtils.equals(staffAdminorgKye, "adminorg") && id == 0L) {
    		return getDynamicPkId(dimensionInfo.get("adminorg"));
    	}
    	return id;
    }
    
    /**
     * 根据人力云配置的人员信息进行赋值
     * @param staffdimensionInfo
     * @param dimensionInfo
     */
    private void buildStaffDimensionByEmployee(List<StaffDimensionPersonVO> staffdimensionInfo, Map<String, Object> dimensionInfo) {
    	// Every record of this employee gets the same laborreltype key, or 0 when the row has
    	// none.
    	staffdimensionInfo.forEach(info -> info.setLaborreltype(getDynamicPkId(dimensionInfo.get("laborreltype"))));
    }
    
	/**
	 * 获取信息维度相关的信息
	 * @param personId
	 * @return
	 */
	private Map<String, Object> buildInvokePersonInfoByPersonIdParam(Set<Long> personId) {
		// Both dimension caches are refilled here as a side effect, with one entry per configured
		// entity name.
		final Map<String, Object> paramMap = new HashMap<>(32);
		paramMap.put("startdate", syncHelperBo.getStart());
		paramMap.put("enddate", syncHelperBo.getEnd());
		paramMap.put("person_id", new ArrayList<>(personId));
		
		final List<Map<String, Object>> entityNameAndFields = new ArrayList<>(16);
		needSplitDimensionList.forEach(dynamicStaffDimensionVO -> {
			entityNameAndFields.add(buildSplitDimensinoMetaInfo(dynamicStaffDimensionVO));
		});
		needNotSplitDimensionList.forEach(dynamicStaffDimensionVO -> {
			entityNameAndFields.add(buildNoSplitDimensinoMetaInfo(dynamicStaffDimensionVO));
		});
		final Map<String, Object> defaultEmpposorgrelParam = buildDefaultEmpposorgrelParam();
		final Map<String, Object> defaultEmployeeParam = buildDefaultEmployeeParam();
		// The employee and assignment requests are added after the configured dimensions, and only
		// their contents distinguish them to the service.
		entityNameAndFields.add(defaultEmployeeParam);
		entityNameAndFields.add(defaultEmpposorgrelParam);
		paramMap.put("entitynameAndFields", entityNameAndFields);
		return paramMap;
	}
	
	
	/**
	 * 需要拆分的信息维度元数据
	 * @param dynamicStaffDimensionVO
	 * @return
	 */
	private Map<String, Object> buildSplitDimensinoMetaInfo(DynamicStaffDimensionVO dynamicStaffDimensionVO) {
		// datefilter true asks for rows limited to the date window, using the configured start and
		// end field names.
		final Map<String, Object> param = new HashMap<String, Object>(16);
    	param.put("entityname", dynamicStaffDimensionVO.getMappersoninfo());
    	param.put("fields", dynamicStaffDimensionVO.getMapfieldflag());
    	param.put("startdate", dynamicStaffDimensionVO.getStaffstartflag());
    	param.put("enddate", dynamicStaffDimensionVO.getStaffendflag());
    	param.put("datefilter", true);
    	param.put("staffdimension", dynamicStaffDimensionVO.getStaffDimension());
    	// A later dimension with the same entity name overwrites the cached entry.
    	splitDimensionInfo.put(dynamicStaffDimensionVO.getMappersoninfo(), param);
    	return param;
	}
	
	/**
	 * 员工信息维度
	 * @param dynamicStaffDimensionVO 
	 * @return
	 */
	private Map<String, Object> buildNoSplitDimensinoMetaInfo(DynamicStaffDimensionVO dynamicStaffDimensionVO) {
		// datefilter false requests rows without date limits, unless execEmpposorgrelDate switches
		// an assignment-entity dimension to dated fields.
		final Map<String, Object> param = new HashMap<>(8);
    	param.put("entityname", dynamicStaffDimensionVO.getMappersoninfo());
    	param.put("fields", dynamicStaffDimensionVO.getMapfieldflag());
    	param.put("datefilter", false);
    	execEmpposorgrelDate(param);
    	nosplitDimensionInfo.put(dynamicStaffDimensionVO.getMappersoninfo(), param);
    	//最后在赋值的时候，使用
    	param.put("staffdimension", dynamicStaffDimensionVO.getStaffDimension());
    	return param;
	}
	
	/**
	 * 员工任职记录
	 * @return
	 */
	private Map<String, Object> buildDefaultEmpposorgrelParam() {
		final Map<String, Object> param = new HashMap<>(16);
		param.put("entityname", "hrpi_empposorgrel");
		String selectFields = "id,person,adminorg,postype,employee,enddate,startdate,depemp,job,position";
		// A custom admin org field is appended so getStaffAdminorgValue can read it from each row.
		if (!HRStringUtils.equals(staffAdminorgKye, "adminorg")) {
			selectFields = selectFields + "," + staffAdminorgKye;
		}
		param.put("fields", selectFields);
		param.put("startdate", "startdate");
		param.put("enddate", "enddate");
		param.put("datefilter", true);
		return param;
	}
	/**
	 * 员工信息维度
	 * @return
	 */
	private Map<String, Object> buildDefaultEmployeeParam() {
		final Map<String, Object> param = new HashMap<>(8);
		param.put("entityname", "hrpi_employee");
    	param.put("fields", "id,laborreltype");
    	param.put("datefilter", false);
    	return param;
	}

	/**
	 * Only a dimension mapped to hrpi_empposorgrel gets start and end fields and date filtering;
	 * other entities are left unchanged.
	 */
	private void execEmpposorgrelDate(Map<String, Object> param) {
		final String entityname = (String)param.getOrDefault("entityname", "");
		if (entityname.equals("hrpi_empposorgrel")) {
			//生效,失效日期使用就行
			param.put("startdate", "startdate");
			param.put("enddate", "enddate");
			param.put("datefilter", true);
		}
	}
	
	/**
	 * 判断人员在职状态
	 * @param leffdt 在职结束日期
	 * @return
	 */
	public String getStatusByLeffdt(Date leffdt) {
		// A null end date is treated as OrgDateTimeUtil.BSLED, and the result is "1" when now is
		// before it, otherwise "2".
		final Date leffdtTemp = Objects.isNull(leffdt) ? OrgDateTimeUtil.BSLED : leffdt;
		return new Date().before(leffdtTemp) ? "1" : "2";
	}
	
	public List<Long> getPersonIdForRevisi() {
		return this.personIdForRevisi;
	}
	
	/**
	 * Normalizes a row value to a key: a DynamicObject gives its id, Integer, Long and numeric
	 * String are converted, and null or any other type gives 0.
	 */
	private Long getDynamicPkId(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject)value).getLong("id");
		}
		if (value instanceof Integer) {
			return Long.valueOf((Integer)value);
		}
		if (value instanceof Long) {
			return (Long)value;
		}
		if (value instanceof String) {
			// A non-numeric string throws NumberFormatException.
			return Long.parseLong((String)value);
		}
		return 0L;
	}
	
	/**
	 * Extended dimension fields may not exist on the entity, so absent properties are skipped
	 * silently.
	 */
	private void setExtendDimensionValue(DynamicObject staffDimensionDy, String key, Object value) {
		if (staffDimensionDy.containsProperty(key)) {
			staffDimensionDy.set(key, value);
		}
	}
	
	public int getPageCount() {
		return this.pageCount;
	}
	
	private boolean isLongEmpty(Long value) {
		return value == null || value == 0;
	}
	
	/**
	 * Shifts by calendar days in the default time zone, so day boundaries cross months correctly,
	 * for example the last day of a month plus 1 gives the first day of the next.
	 */
	private Date getTragetDate(Date date, int dayNums) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, dayNums);
		return calendar.getTime();
	}
	
	/**
	 * Logs one line per person listing each dated row's start, end and key; an empty record list
	 * logs nothing.
	 */
	private void logExtendTimeDimData(List<StaffDimensionPersonVO> staffDimensionToSplit, List<Map<String, Object>> dimensionMaps, String dimensionStartDateIdentity, String dimensionEndDateIdentity, String fields, String staffdimension) {
		if (CollectionUtils.isEmpty(staffDimensionToSplit)) {
			return ;
		}
		final long personId = staffDimensionToSplit.get(0).getPersonId();
		final StringBuilder logmsg = new StringBuilder();
		logmsg.append("dimdata_personid_").append(personId);
		for (Map<String, Object> map : dimensionMaps) {
			logmsg.append("startdate:").append(map.get(dimensionStartDateIdentity));
			logmsg.append("enddate:").append(map.get(dimensionEndDateIdentity));
			logmsg.append(staffdimension).append(":").append(getDynamicPkId(map.get(fields)));
		}
		LOGGER.info(logmsg.toString());
	}
	
}
