/*
 * Checks that saving a project group would not close a loop in any team cooperation relation type.
 * The constructor loads the enabled relation types once, for their names. For each type in the
 * group's entry rows, plus the superior-subordinate type 1010, valid builds a directed graph from
 * the stored relations of other organizations, adds the group's own new edges and runs cycle
 * detection. It returns one failing CalibratorBean for each type whose cycle passes through the
 * group's boid.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.haos.business.util.CycleDetector;
import kd.hr.haos.business.util.DirectedGraph;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目组设置协作组织时校验协作组织是否会导致循环协作
 * 构造协作关系图后判断是否存在环
 */
public class ProjectGroupCoopRelCycleValidator implements ProjectGroupValidService, ProjectGroupMDConstants {
	private static final Log logger = LogFactory.getLog(ProjectGroupCoopRelCycleValidator.class);

	/**
	 * Maps the id of every relation type with enable = 1 to its name, loaded once per instance. It
	 * is read only to name the type in the non-1010 error message.
	 */
	public Map<Long, String> coopRelTypeIdNameMap;

	public ProjectGroupCoopRelCycleValidator() {
		HRBaseServiceHelper coopRelTypeHelper = new HRBaseServiceHelper("haos_teamcoopreltype");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		DynamicObject[] coopRelTypeArr = coopRelTypeHelper.queryOriginalArray("id, name",
				new QFilter[]{enableFilter});

		// Collectors.toMap throws IllegalStateException if two rows share an id, and it also
		// throws if a name is null.
		coopRelTypeIdNameMap = Arrays.stream(coopRelTypeArr)
				.collect(Collectors.toMap(coopRelInfo ->
								coopRelInfo.getLong("id"),
						coopRelInfo -> coopRelInfo.getString("name")));
	}

	@Override
	public List<CalibratorBean> valid(ProjectGroupValidContext context) {
		DynamicObject targetObject = context.getTargetObject();
		DynamicObjectCollection coopInfoList = targetObject.getDynamicObjectCollection("entryentity");
		List<CalibratorBean> result = Lists.newArrayListWithExpectedSize(16);

		// 一次查询所有相关协作关系数据
		long boId = targetObject.getLong("boid");
		long parentOrgId = targetObject.getLong("parentorg.id");
		// Entry rows grouped by relation type id; its key set decides which types are checked
		// besides 1010.
		Map<Long, List<DynamicObject>> coopInfoMap = coopInfoList.stream().collect(
				Collectors.groupingBy(coopInfo -> coopInfo.getLong("coopreltype.id")));

		HRBaseServiceHelper coopRelServiceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
		// 1010 为上下级关系类型，始终参与校验
		Set<Long> coopRelTypeSet = new HashSet<>(coopInfoMap.keySet());
		coopRelTypeSet.add(1010L);
		// 合并获取数据，按照协作关系类型分组
		QFilter filter = new QFilter("coopreltype", "in", coopRelTypeSet);
		filter.and("iscurrentversion", "=", "1");
		// Stored rows whose org is this group are left out, so its edges come only from the form
		// and a relation removed in the form no longer counts.
		filter.and("org", "!=", boId);
		filter.and(FILTER_ENABLE);
		// One query covers all types; the rows are then split by coopreltype, so each loop pass
		// reads from memory.
		DynamicObject[] coopRelInfoMainArr = coopRelServiceHelper.queryOriginalArray("boid, coopreltype, org, cooporgteam",
				new QFilter[]{filter});
		Map<Long, List<DynamicObject>> coopRelTypeMapMain = Arrays.stream(coopRelInfoMainArr)
				.collect(Collectors.groupingBy(coopInfo -> coopInfo.getLong("coopreltype")));

		for (Long coopRelTypeId : coopRelTypeSet) {
			// 协作关系图
			DirectedGraph<Long> directedGraph = new DirectedGraph<>();
			// 将已有关系加入图中
			// 查询到的协作信息和当前的信息进行合并
			List<DynamicObject> coopRelInfoMain = coopRelTypeMapMain.get(coopRelTypeId);
			// A type with no stored relations from other organizations builds no graph and reports
			// nothing.
			if (CollectionUtils.isEmpty(coopRelInfoMain)) {
				continue;
			}
			// Each stored edge points from org to its cooperating org or team.
			coopRelInfoMain.forEach(coopInfo -> directedGraph.addEdge(coopInfo.getLong("org"),
					coopInfo.getLong("cooporgteam")));
			String message;
			// For example, if a stored 1010 row C→boId records this group as C's superior,
			// choosing C as parent adds boId→C and closes boId→C→boId.
			if (coopRelTypeId == 1010L) {
				// 上下级关系：加入当前组织指向上级组织的边
				directedGraph.addEdge(boId, parentOrgId);
				message = String.format(Locale.ROOT, ResManager.loadKDString(
								"%s：不能选择自己的下级组织为上级组织，请修改。", "ProjectGroupCoopRelCycleValidator_1",
								"hrmp-haos-business"),
						targetObject.getString("name"));
			} else {
				String coopRelTypeName = coopRelTypeIdNameMap.get(coopRelTypeId);
				// Never null here, because every type other than 1010 in coopRelTypeSet came from
				// coopInfoMap's keys; entry rows that are themselves of type 1010 go to the branch
				// above, which adds only the parent edge.
				List<DynamicObject> coopInfos = coopInfoMap.get(coopRelTypeId);
				coopInfos.forEach(coopInfo -> directedGraph.addEdge(boId,
						coopInfo.getLong("cooporgteam.id")));
				message = String.format(Locale.ROOT, ResManager.loadKDString(
						"%s：协作关系出现协作循环，请修改。", "ProjectGroupCoopRelCycleValidator_2",
						"hrmp-haos-business"), coopRelTypeName);
			}
			CycleDetector<Long> cycleDetector = new CycleDetector<>(directedGraph);
			if (cycleDetector.containsCycle()) {
				// 这里再判断环是否包含boId
				List<Long> cycleList = cycleDetector.getVerticesInCycles().stream().flatMap(Collection::stream)
						.collect(Collectors.toList());
				// Cycles among other organizations alone, such as A→B→A, do not block this save.
				// An error needs boId on a cycle, as in boId→A→B→boId after an entry row adds
				// boId→A.
				if (cycleList.contains(boId)) {
					logger.info("ProjectGroupCoopRelCycleValidator cycle:"
							+ JSON.toJSONString(cycleDetector.getVerticesInCycles()));
					// At most one error is added per relation type, however many cycles contain
					// boId.
					result.add(new CalibratorBean(message, false));
				}
			}
		}
		return result;
	}
}
