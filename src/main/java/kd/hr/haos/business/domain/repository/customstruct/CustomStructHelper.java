/*
 * Helpers for custom structures. They enable, disable or delete managed BOs through the
 * HisModelController singleton. They also read the structure project and classify ids from form
 * custom parameters, falling back to 1010, and query current structure rows through a
 * caller-supplied service helper. The rest builds '!'-joined long numbers and sort codes from a
 * parent's values and maps between real numbers and show numbers with the number prefix. The
 * long-number and sort-code builders expect the parent to already carry its own structlongnumber
 * or sortcode.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class CustomStructHelper {
    private static final int MAX_INDEX = 99999;

    /**
     * 根据管理BOId停用或者启用相应管理BO
     * @param entityNumber 实体标识
     * @param disable 是否停用
     */
    public static void disableOrEnableByBoIds(List<Long> boIds, String entityNumber, boolean disable) {
        // Null or empty id lists are ignored, so the controller is never called with nothing to
        // change.
        if (CollectionUtils.isEmpty(boIds)) {
            return;
        }
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(entityNumber);
        hisBaseBo.setBoIdList(boIds);
        HisEnableParamBo hisEnableParamBo = new HisEnableParamBo();
        hisEnableParamBo.setDisabled(disable);
        // The entity number and BO ids travel inside the HisBaseBo wrapped by the enable
        // parameter. The disable flag chooses between disabling and enabling.
        hisEnableParamBo.setHisBaseBo(hisBaseBo);
        HisModelController hisModelController = HisModelController.getInstance();
        hisModelController.disableOrEnableBo(hisEnableParamBo);
    }

    /**
     * 根据管理BOId删除相应管理Bo
     *
     * @param entityNumber 实体标识
     */
    public static void deleteByBoIds(List<Long> boIds, String entityNumber) {
        if (CollectionUtils.isEmpty(boIds)) {
            return;
        }
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(entityNumber);
        hisBaseBo.setBoIdList(boIds);
        HisModelController hisModelController = HisModelController.getInstance();
        hisModelController.deleteBo(hisBaseBo);
    }

    /**
     * 根据自建部门的管理BOId查询当前部门结构
     */
    public static DynamicObject[] queryCurDyByOrgTeamBoIds(HRBaseServiceHelper serviceHelper, List<Long> orgTeamBoIds, String selectProperties) {
        // Same query as the repository method of the same name, but run through the given service
        // helper, so the caller picks the entity.
        if (CollectionUtils.isEmpty(orgTeamBoIds)) {
            return new DynamicObject[0];
        } else {
            QFilter hisCurrentDataFilter = QFilterHelper.createHisCurrentDataFilter();
            QFilter orgTeamBoIdFilter = new QFilter("orgteam", "in", orgTeamBoIds);
            QFilter[] filters = new QFilter[]{hisCurrentDataFilter, orgTeamBoIdFilter};
            return HRStringUtils.isEmpty(selectProperties)?serviceHelper.loadDynamicObjectArray(filters):serviceHelper.query(selectProperties, filters);
        }
    }

    /**
     * 获取结构项目id，未传参则取默认结构项目id（1010）
     */
    public static long getStructProjectId(FormShowParameter formShowParameter) {
        String structProjectIdsStr = (String) formShowParameter.getCustomParam("struct_project_ids");
        if (HRStringUtils.isEmpty(structProjectIdsStr)) {
            return 1010L;
        }
        // The parameter holds a JSON array of ids, and only its first element is used. For
        // example, "[2001,2002]" yields 2001, while "[]" falls back to 1010.
        List<Long> structProjectIds = JSONArray.parseArray(structProjectIdsStr, Long.class);
        if (!CollectionUtils.isEmpty(structProjectIds)) {
            return structProjectIds.get(0);
        }
        return 1010L;
    }

    /**
     * 获取结构项目分类id，未传参则取默认结构项目分类id（1010）
     */
    public static long getOtClassifyId(FormShowParameter formShowParameter) {
        Object otClassifyIdStr = formShowParameter.getCustomParam("struct_project_classify_id");
        if (otClassifyIdStr == null) {
            return 1010L;
        }
        // The stored parameter must already be a Long, because it is cast rather than parsed.
        return (Long) otClassifyIdStr;
    }

    /**
     * 根据部门参数拼接生成自定义部门或者团队的长编码
     */
    public static String generateStructLongNumber(DynamicObject orgTeam) {
        String structNumber = orgTeam.getString("structnumber");
        DynamicObject parent = orgTeam.getDynamicObject("parent");
        // A node without a parent is a root, and its long number is just its own structure number.
        if (HRObjectUtils.isEmpty(parent)) {
            return structNumber;
        }
        String parentStructLongNumber = parent.getString("structlongnumber");
        // For example, a parent long number "R!A" and structure number "B" give "R!A!B".
        return String.join("!", parentStructLongNumber, structNumber);
    }

    /**
     * 根据部门参数拼接生成自定义部门的排序码
     */
    public static String generateSortCode(DynamicObject orgTeam) {
        int index = orgTeam.getInt("index");
        // Index values above 99999 are clamped so the code stays five digits.
        if (index > MAX_INDEX) {
            index = MAX_INDEX;
        }
        DynamicObject parent = orgTeam.getDynamicObject("parent");
        String sortCode = "0000" + index;
        // Left-pads to five digits. For example, index 42 gives "000042", and the last five
        // characters are "00042". Under a parent with sort code "00001", the result is
        // "00001!00042".
        sortCode = sortCode.substring(sortCode.length() - 5);
        if (HRObjectUtils.isEmpty(parent)) {
            return sortCode;
        }
        String parentSortCode = parent.getString("sortcode");
        return String.join("!", parentSortCode, sortCode);
    }

    public static int calculateLevel(String structLongNumber) {
        // The level is the number of '!'-separated segments. For example, "R!A!B" gives 3.
        return structLongNumber.split("!").length;
    }

    public static String realNumberToShowNumber(String realNumber, long otClassifyId) {
        String numberPrefix = NumberPrefixRepository.getRepository().getNumberPrefixById(otClassifyId);
        // Removes the first occurrence of the classify id's prefix followed by an underscore. For
        // example, with prefix "HR", "HR_001" becomes "001".
        return realNumber.replaceFirst(numberPrefix + "_", "");
    }

    public static String showNumberToRealNumber(String showNumber, String numberPrefix) {
        return String.join("_", numberPrefix, showNumber);
    }

    public static String getCustomOrgTeamEntityName(String numberPrefix) {
        // The prefix is lower-cased. For example, "HR" gives "haos_cusadminorgteam_hr".
        return String.format("%s_%s", "haos_cusadminorgteam", numberPrefix.toLowerCase());
    }
}
