/*
 * Wraps the platform code-rule service for project-group numbers, passing the model's entity
 * number, org id and a data object from getEmptyDataInfo to every call. Recycling narrows the
 * model's numbers in three steps. First it keeps all of them or only those not among the current
 * numbers. Next it drops numbers the repository finds in the current version. Last it builds one
 * object per remaining number and hands all of them back in a single batch call.
 */
package kd.hr.haos.business.util.coderule;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.common.model.coderule.HAOSCodeRuleModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ProjectGroupCodeRuleHelper {

    public static boolean isExist(HAOSCodeRuleModel model) {
        return CodeRuleServiceHelper.isExist(model.getEntityNumber(), getEmptyDataInfo(model),
                model.getOrgId());
    }

    public static boolean isModify(HAOSCodeRuleModel model) {
        return CodeRuleServiceHelper.isModifiable(model.getEntityNumber(), getEmptyDataInfo(model),
                model.getOrgId());
    }

    public static String[] getBatchNumber(HAOSCodeRuleModel model, int size) {
        try {
            String[] batchNumber = CodeRuleServiceHelper
                .getBatchNumber(model.getEntityNumber(), getEmptyDataInfo(model), model.getOrgId(),
                          size);
            return batchNumber;
        } catch (KDException e) {
            // Any KDException is rethrown as a KDBizException carrying only its message text.
            throw new KDBizException(e.getMessage());
        }
    }

    public static void recycleNumber(HAOSCodeRuleModel model, boolean isAll) {
        String[] numbers = getNeed2RecycleNumbers(model, isAll);
        numbers = removeExist(numbers);
        // Recycling stops without a service call when nothing is left, e.g. when numbers {A,B} are
        // both still in the current version.
        if (numbers == null || numbers.length <= 0) return;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getEntityNumber());
        DynamicObject[] dynamicObjects = new DynamicObject[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
            // Each object carries its number and the org, matching the numbers array position by
            // position.
            dynamicObject.set("number", numbers[i]);
            dynamicObject.set("org", model.getOrgId());
            dynamicObjects[i] = dynamicObject;
        }
        CodeRuleServiceHelper
            .recycleBatchNumber(model.getEntityNumber(), dynamicObjects, model.getOrgId(), numbers);
    }

    private static String[] removeExist(String[] numbers) {
        if (numbers == null || numbers.length == 0) return numbers;
        // The set drops duplicates, so a repeated number is recycled once, and the original order
        // is not kept.
        Set<String> numberSet = Arrays.stream(numbers).collect(Collectors.toSet());
        //最新版本中已存在的项目组编码不允许回收，否则回头会有重复
        DynamicObject[] projectRoles = PRJOrgRepository.getInstance()
            .queryOriginalByNumberAndCurrentVersion("number", numberSet);
        Arrays.stream(projectRoles).forEach(dy -> numberSet.remove(dy.getString("number")));
        return numberSet.toArray(new String[] {});
    }

    private static String[] getNeed2RecycleNumbers(HAOSCodeRuleModel model, boolean isAll) {
        String[] numbers = model.getNumbers();
        if (numbers != null && numbers.length > 0) {
            // With isAll the model's numbers are returned unchanged, duplicates included.
            if (isAll)
                return numbers;
            else
                return getUnusedNumbers(model.getCurrentNumbers(), numbers);
        } else {
            return new String[] {};
        }
    }

    private static String[] getUnusedNumbers(String[] currentNumbers, String[] numbers) {
        // Null or empty current numbers mean every number counts as unused.
        if (currentNumbers == null || currentNumbers.length <= 0) {
            return numbers;
        } else {
            Set<String> numberSet = Arrays.stream(numbers).collect(Collectors.toSet());
            // Example: numbers {A,B,C} with current {B} leave {A,C}.
            numberSet.removeAll(Arrays.asList(currentNumbers));
            return numberSet.toArray(new String[] {});
        }
    }

    /**
     * 返回模型中的数据对象，没有时生成空的数据对象
     *
     * @param model 编码规则模型
     * @return 模型中的数据对象或空的基础资料对象
     */
    public static DynamicObject getEmptyDataInfo(HAOSCodeRuleModel model) {
        // The model's own object wins; otherwise a new empty object of the entity is made on each
        // call.
        return model.getDy() != null ? model.getDy() :
            new HRBaseServiceHelper(model.getEntityNumber()).generateEmptyDynamicObject();
    }
}
