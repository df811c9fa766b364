/*
 * Saves and deletes staff establishment records in haos_staff. saveBaseData merges each incoming
 * header with its stored copy and then saves it. saveEntryData builds a linked chain of save
 * nodes: duty org, use org, position, job and labour relation type, followed by one node for each
 * configured dimension whose entry entity exists in the haos_staff metadata. Running the chain
 * fills a list of StaffHisParamBO, which OrgStaffBaseService then writes as a temporary version or
 * as a change. deleteEntryData collects detail row ids from three detail tables and passes them to
 * deleteTemp. A per-thread TimeLogger marks the steps of building the chain.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.staff.DutyOrgDetailRepository;
import kd.hr.haos.business.domain.repository.staff.MuldimDetailRepository;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.staff.IStaffService;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.business.service.staff.service.IOpService;
import kd.hr.haos.business.service.staff.service.OrgStaffBaseService;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 人员编制域服务
 */
public class StaffServiceImpl implements IStaffService {

    /**
     * One TimeLogger per thread, created lazily by withInitial. The field is static, so every
     * instance on the same thread shares it, and the check calls in getStaffSaveService all go to
     * the same logger.
     */
    public static final ThreadLocal<TimeLogger> timeLoggerThreadLocal = ThreadLocal.withInitial(() -> TimeLogger.create());
    private static final Log logger = LogFactory.getLog(StaffServiceImpl.class);
    /**
     * Field keys passed to StaffCommonService.fieldCopy in saveBaseData. After the copy the stored
     * object replaces the incoming one, so only these keys, plus the modifier and modify time
     * stamped later, come from the caller's data.
     */
    private static final String[] copyKeys = {"creator", "number", "name", "year", "staffcycle", "staffproject"
            , "staffdimension", "staffcontrolstrategy", "staffelasticcontrol", "staffelasticcount"};

    /**
     * Collectors.toMap throws IllegalStateException if two incoming objects share an id, so each
     * id may appear only once per call. Stored rows are loaded in one query and matched to the
     * incoming objects by id.
     */
    @Override
    public void saveBaseData(DynamicObject[] staffDyns) {
        // 构建本次调用staffdy，staffId到staffDy的映射
        Map<Long, DynamicObject> baseDataInfoMap = Arrays.stream(staffDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        // 从DB中获取其对应的staffDy信息
        HRBaseServiceHelper staffHelper = new HRBaseServiceHelper("haos_staff");
        // A single in-filter over every incoming id. Ids that are not yet stored simply produce no
        // row.
        QFilter idFilter = new QFilter("id", "in", baseDataInfoMap.keySet());
        DynamicObject[] staffInfos = staffHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        // staffDyns修改给前端提供的字段
        if (staffInfos != null && staffInfos.length > 0) {
            // The stored rows are keyed by id the same way, so each incoming object is matched
            // without another query.
            Map<Long, DynamicObject> dbDataInfoMap = Arrays.stream(staffInfos).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
            for (int i = 0; i < staffDyns.length; i++) {
                // copy一下字段
                long id = staffDyns[i].getLong("id");
                DynamicObject dbDataInfo = dbDataInfoMap.get(id);
                // When no stored row exists, the incoming object itself is kept and saved with
                // only the modifier fields added.
                if (dbDataInfo != null) {
                    StaffCommonService.fieldCopy(staffDyns[i], dbDataInfo, copyKeys);
                    // The array slot is overwritten, so the save at the end writes the stored
                    // object carrying the copied keys rather than the caller's object.
                    staffDyns[i] = dbDataInfo;
                }
                // 设置上修改人、修改时间
                staffDyns[i].set("modifier", RequestContext.get().getCurrUserId());
                staffDyns[i].set("modifytime", new Date());
            }
        }
        // 走save方法，不会影响其他字段的取值
        staffHelper.save(staffDyns);
    }


    /**
     * 保存人员编制分录字段
     *
     * @param staffDynArr  当前保存的上下文 的数据
     * @param operationKey 操作key
     */
    @Override
    public void saveEntryData(DynamicObject[] staffDynArr,
                              String operationKey) {
        // Builds the save chain, runs it from its head, and then turns the collected history
        // parameters into one version operation.
        logger.info("save.staff.entry.data.begin!");
        List<StaffHisParamBO> staffHisParamBOs = Lists.newArrayListWithExpectedSize(16);
        DutyOrgInfoSaveChain dutyOrgInfoSaveAttach = getStaffSaveService(staffDynArr);
        // invokeStaffSave starts at the duty-org node. Nodes append to staffHisParamBOs, which
        // stays empty when nothing needs versioning.
        dutyOrgInfoSaveAttach.invokeStaffSave(staffDynArr, staffHisParamBOs);
        IOpService opService = new OrgStaffBaseService();
        // Only the first record's enable value is read, so the whole batch is handled as a
        // temporary save or as a change according to that one record.
        String enable = staffDynArr[0].getString("enable");
        // History is written only for the "save" operation and only when the chain produced
        // parameters. Any other operation key stops after the chain runs.
        if ("save".equals(operationKey) && !CollectionUtils.isEmpty(staffHisParamBOs)) {
            // An enable value of "10" routes to saveTemp. Every other value, including null,
            // routes to change.
            if ("10".equals(enable)) {
                opService.saveTemp(staffHisParamBOs);
            } else {
                opService.change(staffHisParamBOs);
            }
        }
        logger.info("save.staff.entry.data.end!");
    }

    /**
     * 逻辑删除人员编制数据
     *
     * @param staffIdList
     */
    @Override
    public void deleteBaseData(List<Long> staffIdList) {
        // Removal of the header rows is left entirely to the repository.
        StaffRepository.getInstance().deleteDynByStaffId(staffIdList);
    }

    /**
     * 物理删除人员编制分录数据
     *
     * @param staffIdList
     */
    @Override
    public void deleteEntryData(List<Long> staffIdList) {
        // Each detail table is queried for row ids only, using the same staff-in filter.
        List<StaffHisParamBO> paramBOs = Lists.newArrayListWithExpectedSize(16);
        QFilter filter = new QFilter("staff", "in", staffIdList);
        DynamicObject[] dutyInfoArr = DutyOrgDetailRepository.getInstance().queryOriginalArray("id", new QFilter[]{filter});
        DynamicObject[] useOrgInfoArr = UseOrgDetailRepository.getInstance().queryOriginalArray("id", new QFilter[]{filter});
        DynamicObject[] dimensionInfoArr = MuldimDetailRepository.getInstance().queryOriginalArray("id", new QFilter[]{filter});
        // A table's parameter object is added only when rows were found. With no rows anywhere,
        // deleteTemp still receives an empty list.
        if (dutyInfoArr != null && dutyInfoArr.length > 0) {
            paramBOs.add(new StaffHisParamBO("haos_dutyorgdetail", Arrays.asList(dutyInfoArr)));
        }
        if (useOrgInfoArr != null && useOrgInfoArr.length > 0) {
            paramBOs.add(new StaffHisParamBO("haos_useorgdetail", Arrays.asList(useOrgInfoArr)));
        }
        if (dimensionInfoArr != null && dimensionInfoArr.length > 0) {
            paramBOs.add(new StaffHisParamBO("haos_muldimendetail", Arrays.asList(dimensionInfoArr)));
        }
        IOpService service = new OrgStaffBaseService();
        service.deleteTemp(paramBOs);
    }


    /**
     * 提供组装职务信息，职位信息，用工类型信息保存的链
     *
     * @param staffDynArr 需要保存的人员编制数据
     * @return 首节点
     */
    private DutyOrgInfoSaveChain getStaffSaveService(DynamicObject[] staffDynArr) {

        // Each check call labels the point reached while constructing the nodes, so the cost of
        // each constructor shows up separately in the thread's TimeLogger.
        timeLoggerThreadLocal.get().check("StaffServiceImpl#getStaffSaveService before DutyOrgInfoSaveChain cost:");
        DutyOrgInfoSaveChain dutyOrgInfoSaveChain = new DutyOrgInfoSaveChain(staffDynArr);
        timeLoggerThreadLocal.get().check("StaffServiceImpl#getStaffSaveService after DutyOrgInfoSaveChain cost:");
        UseOrgInfoSaveChain useOrgInfoSaveChain = new UseOrgInfoSaveChain(staffDynArr);
        timeLoggerThreadLocal.get().check("StaffServiceImpl#getStaffSaveService after UseOrgInfoSaveChain cost:");
        PositionInfoSaveChain positionInfoSaveChain = new PositionInfoSaveChain(staffDynArr);
        timeLoggerThreadLocal.get().check("StaffServiceImpl#getStaffSaveService after PositionInfoSaveChain cost:");
        JobInfoSaveChain jobInfoSaveChain = new JobInfoSaveChain(staffDynArr);
        timeLoggerThreadLocal.get().check("StaffServiceImpl#getStaffSaveService after JobInfoSaveChain cost:");
        LaborRelTypeInfoSaveChain laborRelTypeInfoSaveChain = new LaborRelTypeInfoSaveChain(staffDynArr);
        timeLoggerThreadLocal.get().check("StaffServiceImpl#getStaffSaveService after laborRelTypeInfoSaveChain cost:");
        // Every node except the head gets its predecessor. The first two links use
        // setNextStaffSaveService, and the links from position onward use setNextMultiSaveService.
        dutyOrgInfoSaveChain.setNextStaffSaveService(useOrgInfoSaveChain);
        useOrgInfoSaveChain.setPreStaffSaveService(dutyOrgInfoSaveChain);
        useOrgInfoSaveChain.setNextStaffSaveService(positionInfoSaveChain);
        positionInfoSaveChain.setNextMultiSaveService(jobInfoSaveChain);
        positionInfoSaveChain.setPreStaffSaveService(useOrgInfoSaveChain);
        jobInfoSaveChain.setNextMultiSaveService(laborRelTypeInfoSaveChain);
        jobInfoSaveChain.setPreStaffSaveService(positionInfoSaveChain);
        laborRelTypeInfoSaveChain.setPreStaffSaveService(jobInfoSaveChain);

        // Dimension nodes are created in the order the repository returns the dimensions, and the
        // chain executes them in that order.
        DynamicObject[] dynamicObjects = StaffDimensionRepository.getInstance().listAllDimension();
        // 对所有维度关联责任组织的单独设置
        List<AbstractMultiSaveService> chainList = new ArrayList<>(16);
        for (DynamicObject dimension : dynamicObjects) {
            String staffdimension = dimension.getString("staffdimension");
            // Values that match no DynamicDimensionEnum return null and are skipped.
            DynamicDimensionEnum dimensionEnum = DynamicDimensionEnum.match(staffdimension);
            if (dimensionEnum != null) {
                String entryentityName = dimensionEnum.getEntryentityName();
                // A node is added only when the dimension's entry entity is present in the
                // haos_staff entity metadata. Dimensions without such an entry are left out of the
                // chain.
                boolean execEntry = MetadataServiceHelper
                        .getDataEntityType("haos_staff").getAllEntities().containsKey(entryentityName);
                if (execEntry) {
                    AbstractMultiSaveService dimensionSaveChain = getDimensionSaveChain(dimensionEnum, staffDynArr);
                    chainList.add(dimensionSaveChain);
                }
            }
        }

        // Attaches the dimension nodes after the labour relation node. The duty-org node is
        // returned as the head, and saving starts there.
        setSaveChainExecOrder(chainList, laborRelTypeInfoSaveChain);
        return dutyOrgInfoSaveChain;
    }

    @SuppressWarnings("squid:S1488")
    private AbstractMultiSaveService getDimensionSaveChain(DynamicDimensionEnum dimensionEnum, DynamicObject[] staffDynArr) {
        // Maps basicData1 to basicData5 onto their node classes. Any other enum value throws
        // KDBizException.
        AbstractMultiSaveService dimensionSaveChain = null;
        switch (dimensionEnum) {
            case basicData1:
                dimensionSaveChain = new FirstDimensionSaveChain(staffDynArr);
                break;
            case basicData2:
                dimensionSaveChain = new SecondDimensionSaveChain(staffDynArr);
                break;
            case basicData3:
                dimensionSaveChain = new ThirdDimensionSaveChain(staffDynArr);
                break;
            case basicData4:
                dimensionSaveChain = new FourthDimensionSaveChain(staffDynArr);
                break;
            case basicData5:
                dimensionSaveChain = new FifthDimensinoSaveChain(staffDynArr);
                break;
            default:
                throw new KDBizException("DynamicDimension match error");
        }
        return dimensionSaveChain;
    }

    /**
     * Links the dimension nodes in list order behind the labour node, setting both the next and
     * the previous link. With an empty list the labour node stays the tail.
     */
    private void setSaveChainExecOrder(List<AbstractMultiSaveService> chainList, LaborRelTypeInfoSaveChain laborRelTypeInfoSaveChain) {
        int chainSize = chainList.size();
        if (chainSize == 0) {
            return;
        } else if (chainSize == 1) {
            AbstractMultiSaveService abstractMultiSaveService = chainList.get(0);
            laborRelTypeInfoSaveChain.setNextMultiSaveService(abstractMultiSaveService);
            abstractMultiSaveService.setPreStaffSaveService(laborRelTypeInfoSaveChain);
        } else {
            // Example with three nodes A, B and C. At i=0 the code links labour to A, sets A's
            // previous to labour, and links A to B. At i=1 it sets B's previous to A and links B
            // to C, and because 3 equals i+2 it also sets C's previous to B.
            for (int i = 0; i < chainSize - 1; i++) {
                if (i == 0) {
                    laborRelTypeInfoSaveChain.setNextMultiSaveService(chainList.get(i));
                    chainList.get(i).setPreStaffSaveService(laborRelTypeInfoSaveChain);
                } else {
                    chainList.get(i).setPreStaffSaveService(chainList.get(i - 1));
                }
                chainList.get(i).setNextMultiSaveService(chainList.get(i + 1));
                // 最后一个节点的前驱
                if (chainSize != 1 && chainSize == i + 2) {
                    chainList.get(i + 1).setPreStaffSaveService(chainList.get(i));
                }
            }
        }
    }

}
