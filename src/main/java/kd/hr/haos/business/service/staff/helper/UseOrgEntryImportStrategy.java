/*
 * Checks each imported entry row of use-organization staffing data and maps the row's number to
 * its error text, leaving valid rows out of the map. The three lifecycle overrides only delegate
 * to the superclass, which supplies the field prefix, the known and has-children use-org number
 * lists and the shared row checks called here. validate runs the cheap checks first and stops a
 * row at its first failure, then runs the remaining checks together so one row can collect several
 * messages.
 */
package kd.hr.haos.business.service.staff.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class UseOrgEntryImportStrategy extends AbStractStaffEntryImport {

    public UseOrgEntryImportStrategy(Map<String, List<ImportEntryData>> source, IFormView formView, BeforeImportEntryEventArgs event) {
        super(event, source, formView);
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void validAndTreatExcelDisplay() {
        super.validAndTreatExcelDisplay();
    }

    @Override
    public void assembleImportPropValue() {
        super.assembleImportPropValue();
    }

    @Override
    protected Map<Integer, String> validate(List<ImportEntryData> entryEntityImportDataList) {
        // Sized for the case where every row fails; keys are each row's rowNum, so two rows with
        // the same rowNum keep only the later message.
        Map<Integer, String> indexVsMsgMap = Maps.newHashMapWithExpectedSize(entryEntityImportDataList.size());
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        //编制方案是否统一编制维度
        boolean unityStaffMension = dataEntity.getBoolean("staffproject.unitystaffdimension");
        //编制方案是否统一控制模式
        boolean unityControlMode = dataEntity.getBoolean("staffproject.unitycontrolmode");
        DynamicObjectCollection staffDimensionDynCol = dataEntity.getDynamicObjectCollection("staffdimension");
        // Ids of the staff dimensions chosen on the page, read once and handed to the
        // unified-dimension check for every row.
        List<Long> staffDimensionFromPageList = staffDimensionDynCol.stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toList());
        for (ImportEntryData importEntryData : entryEntityImportDataList) {
            StringBuilder errorMsg = new StringBuilder();
            JSONObject data = importEntryData.getData();
            Integer rowNum = data.getInteger("rowNum");
            // The required check writes into this row's new builder; failing here ends the row
            // because the next step reads the use-org object.
            if (!requiredFieldValidate(importEntryData, errorMsg)) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }
            String useOrgNumber = data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg")).getString("number");
            // A use org whose number is not in the inherited list ends the row with just this
            // message.
            if (!useOrgNumberList.contains(useOrgNumber)) {
                errorMsg.append(ResManager.loadKDString("使用组织编码填写不正确，请修改;", "UseOrgEntryImportStrategy_00",
                        "hrmp-haos-business", new Object[]{}));
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }
            //校验整数字段的录入规则
            super.intValidator(errorMsg, data);
            // Integer format errors end the row here, so the checks below only see rows whose
            // integer fields passed.
            if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
                continue;
            }
            // A with-subordinates count is only accepted for an org in the has-children list; an
            // empty cell passes.
            Object staffNumWithSub = data.get(this.entryStaffYearNumWithSub);
            //判断是否为最末级
            if (Objects.nonNull(staffNumWithSub) && !hasSubUseOrgNumberList.contains(useOrgNumber)) {
                errorMsg.append(ResManager.loadKDString("组织为最末级节点，不可设置含下级编制，请修改;", "AbStractStaffEntryImport_18",
                        "hrmp-haos-business", new Object[]{}));
            }

            //判断是否存在停用、启用记录
            boolean existEnableOrDisableDyn = StaffRepository.getInstance().isExistEnableOrDisableDynById(dataEntity.getLong("id"));

            //过去月份修改参数，不允许修改且存在停用、启用记录时校验历史年月
            long orgId = dataEntity.getLong("org.id");
            // The past year-month check runs only when this org's parameter forbids past-month
            // changes and the record already has an enable or disable entry; both inputs come from
            // the form's data entity, not the row.
            Boolean enableModify = SystemParamHelper.getStaffPastMonthModifyParameter(orgId);
            if (!enableModify && existEnableOrDisableDyn) {
                validatePastYearAndMonth(dataEntity, errorMsg, data);
            }

            //统一编制维度校验
            unityStaffDimensionValidate(unityStaffMension, staffDimensionFromPageList, errorMsg, data);

            //统一控制模式校验
            unityControlModeValidate(unityControlMode, errorMsg, data);

            //非强控校验
            notStringControlValidate(errorMsg, data);

            // From the leaf-node check on, messages accumulate, so one row can report several of
            // these errors at once.
            if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
            }
        }
        return indexVsMsgMap;
    }

    /**
     * Only the use-org cell is required; when its JSON object is missing, the localized field
     * label is put into one fill-in message. The result is true exactly when errorMsg is empty
     * afterwards, so it relies on validate passing a new, empty builder.
     */
    @Override
    protected Boolean requiredFieldValidate(ImportEntryData importEntryData, StringBuilder errorMsg) {
        StringBuilder emptyField = new StringBuilder();
        JSONObject data = importEntryData.getData();
        Object valueAdd = data.getJSONObject(StaffCommonService.addPrefixAndPostfix(prefix, "useorg"));
        if (Objects.isNull(valueAdd)) {
            emptyField.append(ResManager.loadKDString("使用组织", "UseOrgEntryImportStrategy_01",
                    "hrmp-haos-business", new Object[]{}));
        }
        if (HRStringUtils.isNotEmpty(emptyField.toString())) {
            errorMsg.append(String.format(ResManager.loadKDString("请填写“%s”。",
                    "UseOrgEntryImportStrategy_02", "hrmp-haos-business", new Object[]{}), emptyField.toString()));
        }
        return HRStringUtils.isEmpty(errorMsg.toString());
    }

}
